/*
 * Asks the catalog sync manager to sync if needed, passing the activity's username, password and
 * server URL.
 */
package com.ixrivik.player

import com.ixrivik.player.database.sync.CatalogSyncManager

internal suspend fun MainActivity.loadCategorizedContentSyncResult(): CatalogSyncManager.SyncResult =
    catalogSyncManager.syncIfNeeded(username, password, serverUrl)
