package com.ixrivik.player

import com.ixrivik.player.database.sync.CatalogSyncManager

/**
 * Sincroniza el catálogo solo si hace falta y devuelve el resultado.
 */
suspend fun SeriesActivity.syncCatalog(): CatalogSyncManager.SyncResult {
    // Passes the activity's stored credentials and server; syncIfNeeded decides whether a sync
    // actually runs.
    return catalogSyncManager.syncIfNeeded(username, password, serverUrl)
}
