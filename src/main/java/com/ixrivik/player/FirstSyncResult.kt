/*
 * Passes the activity's username, password and server URL to syncIfNeeded, returning its result.
 */
package com.ixrivik.player

import com.ixrivik.player.database.sync.CatalogSyncManager

internal suspend fun MainActivity.firstSyncResult(): CatalogSyncManager.SyncResult =
    catalogSyncManager.syncIfNeeded(username, password, serverUrl)
