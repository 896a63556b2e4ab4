/*
 * Decides on each call whether the stored catalogue can stand or must be downloaded again, and
 * reports which happened through SyncResult. The decision reads the repository's completeness
 * check and the last-sync time kept in shared preferences. A download fetches the three lists in
 * turn, and nothing is written unless all three arrive; after that the tables are replaced and
 * then the timestamp. Every path runs under one mutex, so one caller's cache check never
 * interleaves with another's write.
 */
package com.ixrivik.player.database.sync

import android.content.Context
import android.util.Log
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.network.RetrofitClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response

/**
 * Keeps the Room catalogue in step with the server: live channels, movies and series are fetched
 * together and written with one shared timestamp. Screens call it at the same time, so syncs run
 * one after another.
 */
class CatalogSyncManager private constructor(context: Context) {

    /**
     * Success means fresh lists were written. UsingCache means no download was tried.
     * CacheFallback means the download or write failed but hasCachedCatalog held. Error means it
     * failed with no cache.
     */
    sealed class SyncResult {
        data class Success(val counts: CatalogRepository.CatalogCounts) : SyncResult()

        data class UsingCache(val counts: CatalogRepository.CatalogCounts) : SyncResult()

        data class CacheFallback(val message: String, val exception: Throwable? = null) : SyncResult()

        data class Error(val message: String, val exception: Throwable? = null) : SyncResult()
    }

    private val applicationContext = context.applicationContext
    private val repository = CatalogRepository.getInstance(applicationContext)
    private val preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val mutex = Mutex()

    /** Epoch milliseconds of the last sync that wrote the catalogue; 0 when there was none. */
    val lastSuccessfulSync: Long
        get() = preferences.getLong(KEY_LAST_SUCCESSFUL_SYNC, 0L)

    /**
     * A never-synced app reads 0, so now minus 0 far exceeds the interval and the refresh is due.
     * After a sync at 10:00, it is due again from 22:00.
     */
    fun isRefreshDue(now: Long = System.currentTimeMillis()): Boolean {
        return now - lastSuccessfulSync >= REFRESH_INTERVAL_MS
    }

    /**
     * Uses the cache while it is complete and fresh, unless force is set. A failed download keeps
     * the cache when there is one.
     */
    suspend fun syncIfNeeded(
        username: String,
        password: String,
        baseUrl: String,
        force: Boolean = false
    ): SyncResult = mutex.withLock {
        // force skips both checks. A complete catalogue still gets refreshed once it is older than
        // the interval.
        if (!force && repository.hasCompleteCatalog() && !isRefreshDue()) {
            return SyncResult.UsingCache(repository.getCatalogCounts())
        }

        try {
            val api = RetrofitClient.getApiService(baseUrl)
            val live = api.getLiveStreams(username, password).listOrThrow("canales")
            val movies = api.getVodStreams(username, password).listOrThrow("películas")
            val series = api.getSeries(username, password).listOrThrow("series")

            // One timestamp for all three tables, taken only after every download succeeded, so a
            // failed download leaves the tables and the preference as they were.
            val updatedAt = System.currentTimeMillis()
            repository.replaceLive(live, updatedAt)
            repository.replaceMovies(movies, updatedAt)
            repository.replaceSeries(series, updatedAt)
            // Saved after the three replace calls return, so lastSuccessfulSync moves only when
            // all of them finished without throwing.
            preferences.edit().putLong(KEY_LAST_SUCCESSFUL_SYNC, updatedAt).apply()

            SyncResult.Success(repository.getCatalogCounts())
        } catch (e: Exception) {
            Log.w(TAG, "Sincronización fallida", e)
            // The choice between fallback and error rests on hasCachedCatalog, not on the
            // completeness check used above.
            if (repository.hasCachedCatalog()) {
                SyncResult.CacheFallback("No se pudo actualizar el catálogo; se usa la copia local.", e)
            } else {
                SyncResult.Error("No se pudo descargar el catálogo.", e)
            }
        }
    }

    /**
     * Turns a non-2xx status or a null body into an exception, which the catch in syncIfNeeded
     * maps to CacheFallback or Error. The what argument names the list in the message.
     */
    private fun <T> Response<List<T>>.listOrThrow(what: String): List<T> {
        if (!isSuccessful) throw IllegalStateException("Error HTTP ${code()} al descargar $what")
        return body() ?: throw IllegalStateException("Respuesta vacía al descargar $what")
    }

    companion object {
        private const val TAG = "CATALOG_SYNC"
        private const val PREFERENCES_NAME = "ixrivik_catalog_sync"
        private const val KEY_LAST_SUCCESSFUL_SYNC = "last_successful_sync"
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms.
         */
        private const val REFRESH_INTERVAL_MS = 12 * 60 * 60 * 1000L

        @Volatile
        private var instance: CatalogSyncManager? = null

        fun getInstance(context: Context): CatalogSyncManager {
            return instance ?: synchronized(this) {
                instance ?: CatalogSyncManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
