package com.ixrivik.player

import com.ixrivik.player.database.sync.CatalogSyncManager

/**
 * Ejecuta la sincronizacion si falta o vencio el cache.
 */
suspend fun MainActivity.loadSyncResult(): CatalogSyncManager.SyncResult {
    // Credentials and server are passed through; whether to sync is decided by syncIfNeeded.
    return catalogSyncManager.syncIfNeeded(username, password, serverUrl)
}
