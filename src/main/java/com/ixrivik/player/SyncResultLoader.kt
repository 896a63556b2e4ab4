/*
 * Calls syncIfNeeded on the activity's catalog sync manager with the activity's username, password
 * and server URL, and returns its SyncResult.
 */
package com.ixrivik.player

import com.ixrivik.player.database.sync.CatalogSyncManager

internal class SyncResultLoader(private val activity: MoviesActivity) {
    suspend fun load(): CatalogSyncManager.SyncResult {
        return activity.catalogSyncManager.syncIfNeeded(
            activity.username,
            activity.password,
            activity.serverUrl
        )
    }
}
