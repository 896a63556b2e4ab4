/*
 * Reads and writes a local cache of live, movie and series catalog entries through three DAOs from
 * one shared database. Stored rows are turned into the common Movie model on reads, and Movies are
 * turned back into entities on writes. Writes stamp each kept item with one updatedAt time and
 * pass the whole list to the DAO's replaceAll. Count helpers report whether any or all of the
 * three tables hold rows. One instance is shared, created lazily by getInstance.
 */
package com.ixrivik.player.database.repository

import android.content.Context
import com.ixrivik.player.database.IxriVikDatabase
import com.ixrivik.player.database.mappers.toLiveEntity
import com.ixrivik.player.database.mappers.toMovie
import com.ixrivik.player.database.mappers.toMovieEntity
import com.ixrivik.player.database.mappers.toSeriesEntity
import com.ixrivik.player.models.Movie

/**
 * Catalog cache reads/writes for live, movie and series entries.
 */
class CatalogRepository private constructor(context: Context) {

    /**
     * The application context is taken again here, so an Activity passed by a caller is not held
     * by this long-lived object.
     */
    private val database = IxriVikDatabase.getInstance(context.applicationContext)
    private val liveDao = database.liveDao()
    private val movieDao = database.movieDao()
    private val seriesDao = database.seriesDao()

    suspend fun getAllLive(): List<Movie> = liveDao.getAll().map { it.toMovie() }

    suspend fun getAllMovies(): List<Movie> = movieDao.getAll().map { it.toMovie() }

    suspend fun getAllSeries(): List<Movie> = seriesDao.getAll().map { it.toMovie() }

    /**
     * The query and limit go to the DAO unchanged, so how matching works depends on the DAO's
     * search.
     */
    suspend fun searchLive(query: String, limit: Int = DEFAULT_SEARCH_LIMIT): List<Movie> = liveDao.search(query, limit).map { it.toMovie() }

    suspend fun searchMovies(query: String, limit: Int = DEFAULT_SEARCH_LIMIT): List<Movie> = movieDao.search(query, limit).map { it.toMovie() }

    suspend fun searchSeries(query: String, limit: Int = DEFAULT_SEARCH_LIMIT): List<Movie> = seriesDao.search(query, limit).map { it.toMovie() }

    suspend fun getLiveById(streamId: Int): Movie? = liveDao.getById(streamId)?.toMovie()

    suspend fun getMovieById(streamId: Int): Movie? = movieDao.getById(streamId)?.toMovie()

    suspend fun getSeriesById(seriesId: Int): Movie? = seriesDao.getById(seriesId)?.toMovie()

    /**
     * Items with a streamId of zero or below are dropped before conversion. For example, items
     * with ids 4, 0 and 7 send two entities, both carrying the same updatedAt.
     */
    suspend fun replaceLive(items: List<Movie>, updatedAt: Long = System.currentTimeMillis()) {
        liveDao.replaceAll(items.asSequence()
            .filter { it.streamId > 0 }
            .map { it.toLiveEntity(updatedAt) }
            .toList())
    }

    suspend fun replaceMovies(items: List<Movie>, updatedAt: Long = System.currentTimeMillis()) {
        movieDao.replaceAll(items.asSequence()
            .filter { it.streamId > 0 }
            .map { it.toMovieEntity(updatedAt) }
            .toList())
    }

    /**
     * Series are filtered on seriesId, not streamId, matching the key that getSeriesById looks up.
     */
    suspend fun replaceSeries(items: List<Movie>, updatedAt: Long = System.currentTimeMillis()) {
        seriesDao.replaceAll(items.asSequence()
            .filter { it.seriesId > 0 }
            .map { it.toSeriesEntity(updatedAt) }
            .toList())
    }

    /**
     * The || stops counting at the first non-empty table.
     */
    suspend fun hasCachedCatalog(): Boolean {
        return liveDao.count() > 0 || movieDao.count() > 0 || seriesDao.count() > 0
    }

    /**
     * The && ends the check at the first empty table.
     */
    suspend fun hasCompleteCatalog(): Boolean {
        return liveDao.count() > 0 && movieDao.count() > 0 && seriesDao.count() > 0
    }

    /**
     * The three counts come from separate queries.
     */
    suspend fun getCatalogCounts(): CatalogCounts {
        return CatalogCounts(
            live = liveDao.count(),
            movies = movieDao.count(),
            series = seriesDao.count()
        )
    }

    suspend fun clearCatalog() {
        liveDao.deleteAll()
        movieDao.deleteAll()
        seriesDao.deleteAll()
    }

    data class CatalogCounts(
        val live: Int,
        val movies: Int,
        val series: Int
    ) {
        val total: Int get() = live + movies + series

        val isEmpty: Boolean get() = total == 0

        /**
         * Example: live 5, movies 0 and series 3 give a total of 8, so isEmpty is false and
         * isComplete is false.
         */
        val isComplete: Boolean get() = live > 0 && movies > 0 && series > 0
    }

    companion object {
        private const val DEFAULT_SEARCH_LIMIT = 100

        @Volatile
        private var instance: CatalogRepository? = null

        fun getInstance(context: Context): CatalogRepository {
            // The second null check inside synchronized stops two threads from each building an
            // instance. @Volatile makes the stored instance visible to the unlocked first check.
            return instance ?: synchronized(this) {
                instance ?: CatalogRepository(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
