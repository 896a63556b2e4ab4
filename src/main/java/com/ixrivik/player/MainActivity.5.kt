package com.ixrivik.player

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.health.ContentHealthManager
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    private enum class ContentType { LIVE, VOD, SERIES }

    companion object {
        private val HOME_PREMIUM_CHANNEL_KEYWORDS = listOf(
            "HBO", "CINEMAX", "ESPN", "FOX SPORTS", "TUDN",
            "DAZN", "SKY SPORTS", "NFL", "NBA", "MLB",
            "PPV", "PREMIUM"
        )
    }

    /**
     * Plain substring match on the uppercased title, so "ESPN2" or "SUPREMIUM" also match.
     */
    private fun Movie.matchesPremiumKeyword(): Boolean {
        val title = this.displayTitle.uppercase()

        return HOME_PREMIUM_CHANNEL_KEYWORDS.any { keyword ->
            title.contains(keyword)
        }
    }
    private lateinit var contentHealthManager: ContentHealthManager

    private lateinit var continueWatchingManager: ContinueWatchingManager

    // Ítems de "continuar viendo" indexados por contentKey
    private var continueWatchingCache: Map<String, ContinueItem> = emptyMap()

    private fun Movie.hasStreamId(): Boolean = streamId > 0

    // Películas populares (máximo 20)
    private fun buildPopularMovies(movies: List<Movie>): List<Movie> {
        // Keeps at most 20 movies: playable streamId, visible by health check, then highest
        // rating, newest year, and title A–Z to break ties.
        return movies
            .asSequence()
            .filter { it.streamId > 0 } // solo streams VOD reproducibles
            .filter { contentHealthManager.shouldBeVisible("movie_${it.streamId}") }
            .sortedWith(
                compareByDescending<Movie> { parseRating(it.rating) }
                    .thenByDescending { parseYear(it) }
                    .thenBy { it.displayTitle }
            )
            .take(20)
            .toList()
    }

    /**
     * Same ordering as buildPopularMovies but keyed on seriesId, with no health check applied.
     */
    private fun buildPopularSeries(series: List<Movie>): List<Movie> {
        return series
            .asSequence()
            .filter { it.seriesId > 0 } // solo series reproducibles
            .sortedWith(
                compareByDescending<Movie> { parseRating(it.rating) }
                    .thenByDescending { parseYear(it) }
                    .thenBy { it.displayTitle }
            )
            .take(20)
            .toList()
    }


    // FUNCIÓN parseRating (para ordenar por nota)
    private fun parseRating(rating: Any?): Double {
        // Accepts a comma as the decimal mark, so "7,5" sorts as 7.5; null or text that is not a
        // number sorts as 0.0, at the bottom.
        return rating?.toString()?.replace(",", ".")?.trim()?.toDoubleOrNull() ?: 0.0
    }

    /**
     * An explicit year wins; otherwise the first 19xx or 20xx year in the series date, then the
     * release date, is used; if none is found the result is 0.
     */
    fun parseYear(movie: Movie): Int {
        movie.year.orEmpty().trim().toIntOrNull()?.let { return it }

        val date =
            movie.seriesReleaseDate.takeUnless { it.isNullOrBlank() }
                ?: movie.releaseDate.takeUnless { it.isNullOrBlank() }
                ?: return 0

        // For "2019-03-04" this yields 2019; a date with no year from 1900 to 2099 gives 0.
        return Regex("(19|20)\\d{2}")
            .find(date)
            ?.value
            ?.toIntOrNull()
            ?: 0
    }

    /**
     * Drops items with no key or no stream URL, then puts the most recently updated first.
     */
    private fun getContinueWatchingItems(): List<ContinueItem> {
        return continueWatchingManager
            .getItems()
            .filter { item ->
                item.contentKey.isNotBlank() &&
                    item.streamUrl.isNotBlank()
            }
            .sortedByDescending { item ->
                item.updatedAt
            }
    }

    /**
     * Series entries map the episode to streamId and keep seriesId; movie entries leave seriesId
     * at its default.
     */
    private fun continueItemToMovie(item: ContinueItem): Movie {
        return if (item.isSeries) {
            val title = if (!item.episodeTitle.isNullOrBlank()) {
                "${item.title} · ${item.episodeTitle}"
            } else {
                item.title
            }

            Movie(
                name = item.title,
                displayTitle = title,
                category = "series",

                streamId = item.episodeId,
                seriesId = item.seriesId,

                streamIcon = item.posterUrl,
                cover = item.posterUrl,

                categorySource = "continue_watching",

                rating = buildContinueDescription(item)
            )
        } else {
            Movie(
                name = item.title,
                displayTitle = item.title,
                category = "movie",

                streamId = item.movieId,
                streamIcon = item.posterUrl,
                cover = item.posterUrl,

                categorySource = "continue_watching",

                rating = buildContinueDescription(item)
            )
        }
    }

    /**
     * Only series get a season and episode code; season 2, episode 5 at 40% gives "T02 · E05 · 40%
     * visto", and a zero part is left out.
     */
    private fun buildContinueDescription(item: ContinueItem): String {
        val progress = "${item.progressPercent}% visto"

        if (!item.isSeries) return progress

        val season = item.seasonNumber
        val episode = item.episodeNumber

        val code = buildString {
            if (season > 0) append("T${season.toString().padStart(2, '0')}")
            if (episode > 0) {
                // The separator is added only when a season code came before it.
                if (isNotEmpty()) append(" · ")
                append("E${episode.toString().padStart(2, '0')}")
            }
        }

        return if (code.isNotBlank()) "$code · $progress" else progress
    }

    /**
     * Live items and items without a positive id have no key; series are keyed by series rather
     * than episode.
     */
    private fun getContinueKeyFromMovie(movie: Movie): String? {
        return when {
            movie.isSeries && movie.seriesId > 0 -> {
                ContinueItem.createSeriesKey(movie.seriesId)
            }

            !movie.isLive && !movie.isSeries && movie.streamId > 0 -> {
                ContinueItem.createMovieKey(movie.streamId)
            }

            else -> {
                null
            }
        }
    }

    private fun getContinueWatchingMovies(): List<Movie> {
        val items = getContinueWatchingItems()

        // Rebuilds the key-to-item cache on every call, so findContinueItem sees the same filtered
        // list that was just turned into covers.
        continueWatchingCache = items.associateBy { item ->
            item.contentKey
        }

        return items.map { item ->
            continueItemToMovie(item)
        }
    }

    /**
     * Tries the cache first, then asks the manager directly, so a miss in the cache still finds an
     * item saved under the same key.
     */
    private fun findContinueItem(movie: Movie): ContinueItem? {
        val key = getContinueKeyFromMovie(movie) ?: return null

        return continueWatchingCache[key]
            ?: continueWatchingManager.getItem(key)
    }

    private fun logContinueWatchingItems() {
        val covers = getContinueWatchingMovies()

        Log.d(
            "CONTINUE_HOME",
            "Portadas preparadas: ${covers.size}"
        )

        covers.forEach { item ->

            val continueItem = findContinueItem(item)

            Log.d(
                "CONTINUE_HOME",
                "Movie=${item.displayTitle}, " +
                        "streamId=${item.streamId}, " +
                        "seriesId=${item.seriesId}, " +
                        "posición=${continueItem?.positionMs ?: 0L}, " +
                        "progreso=${continueItem?.progressPercent ?: 0}%"
            )
        }
    }

    private fun buildContinueWatchingCategory(
        type: ContentType
    ): Pair<Category, List<Movie>>? {
        val items = getContinueWatchingItems()

        val filtered = when (type) {
            ContentType.VOD -> {
                items.filter { item ->
                    item.isMovie
                }
            }

            ContentType.SERIES -> {
                items.filter { item ->
                    item.isSeries
                }
            }

            // Live content has no continue-watching row, so this always ends in null.
            ContentType.LIVE -> {
                emptyList()
            }
        }

        if (filtered.isEmpty()) return null

        // Overwrites the whole cache with only this tab's items, so a lookup for the other content
        // type misses the cache and falls back to continueWatchingManager.getItem.
        continueWatchingCache = filtered.associateBy { item ->
            item.contentKey
        }

        val movies = filtered.map { item ->
            continueItemToMovie(item)
        }

        val title = when (type) {
            ContentType.VOD -> "▶ CONTINUAR VIENDO PELÍCULAS"
            ContentType.SERIES -> "▶ CONTINUAR VIENDO SERIES"
            ContentType.LIVE -> "▶ CONTINUAR VIENDO"
        }

        return Category("continue_watching", title) to movies
    }
    private fun prependContinueWatching(
        categories: List<Pair<Category, List<Movie>>>,
        type: ContentType
    ): List<Pair<Category, List<Movie>>> {
        // With no items for this type, the input list is returned unchanged.
        val continueCategory = buildContinueWatchingCategory(type) ?: return categories
        return listOf(continueCategory) + categories
    }

    /**
     * Caches all items, both movies and series, unlike the single-type builder.
     */
    private fun buildContinueWatchingCategories(): List<Pair<Category, List<Movie>>> {
        val items = getContinueWatchingItems()

        continueWatchingCache = items.associateBy { item ->
            item.contentKey
        }

        val movies = items.filter { item ->
            item.isMovie
        }

        val series = items.filter { item ->
            item.isSeries
        }

        val result = mutableListOf<Pair<Category, List<Movie>>>()

        if (movies.isNotEmpty()) {
            result.add(
                Category(
                    "continue_watching",
                    "▶ PELÍCULAS PARA CONTINUAR"
                ) to movies.map { item ->
                    continueItemToMovie(item)
                }
            )
        }

        if (series.isNotEmpty()) {
            result.add(
                Category(
                    "continue_watching",
                    "▶ SERIES PARA CONTINUAR"
                ) to series.map { item ->
                    continueItemToMovie(item)
                }
            )
        }

        return result
    }
}
