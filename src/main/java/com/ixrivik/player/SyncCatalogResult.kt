/*
 * Runs a catalog sync with the activity's stored username, password and server URL, passing force
 * = true.
 */
package com.ixrivik.player

import com.ixrivik.player.database.sync.CatalogSyncManager

internal suspend fun SettingsActivity.syncCatalogResult(): CatalogSyncManager.SyncResult {
    return catalogSyncManager.syncIfNeeded(
        username = username,
        password = password,
        baseUrl = serverUrl,
        force = true
    )
}
