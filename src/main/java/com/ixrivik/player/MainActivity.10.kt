package com.ixrivik.player

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.health.ContentHealthManager
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    private val tag = "IxriVik"

    private lateinit var binding: ActivityHomeBinding

    private lateinit var categoryAdapter: CategoryAdapter

    lateinit var serverUrl: String
    var username: String = ""
    var password: String = ""

    lateinit var catalogRepository: CatalogRepository

    private lateinit var contentHealthManager: ContentHealthManager

    private var currentType: ContentType? = null

    enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }

    suspend fun getCachedStreams(type: ContentType): List<Movie> {
        return when (type) {
            ContentType.VOD -> catalogRepository.getAllMovies()
            ContentType.SERIES -> catalogRepository.getAllSeries()
            ContentType.LIVE -> catalogRepository.getAllLive()
        }
    }

    suspend fun loadCategoryNames(type: ContentType): List<Category> {
        // A non-2xx response, a null body and any exception all give an empty list, so callers
        // cannot tell "no categories" from a failed request.
        return try {
            val apiService = RetrofitClient.getApiService(serverUrl)
            val response = when (type) {
                ContentType.VOD -> apiService.getVodCategories(username, password)
                ContentType.SERIES -> apiService.getSeriesCategories(username, password)
                ContentType.LIVE -> apiService.getLiveCategories(username, password)
            }

            if (response.isSuccessful) {
                response.body() ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.w(tag, "No se pudieron actualizar los nombres de categorías ${type.name}", e)
            emptyList()
        }
    }

    private fun buildLocalCategories(streams: List<Movie>): List<Category> {
        // A null or blank categoryId falls back to "uncategorized", the same key
        // mapStreamsByCategory uses, so the two stay consistent.
        return streams
            .map { stream -> stream.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized" }
            .distinct()
            .map { categoryId ->
                Category(
                    categoryId = categoryId,
                    categoryName = if (categoryId == "uncategorized") {
                        "SIN CATEGORÍA"
                    } else {
                        "CATEGORÍA $categoryId"
                    }
                )
            }
    }

    private fun filterCategoriesByHealth(
        categories: List<Pair<Category, List<Movie>>>
    ): List<Pair<Category, List<Movie>>> {
        // Every category is filtered as VOD whatever its content, and a category left with no
        // visible streams is removed rather than shown empty.
        return categories.mapNotNull { (category, streams) ->
            val filteredStreams = filterContentByHealth(
                type = ContentType.VOD,
                streams = streams
            )

            if (filteredStreams.isEmpty()) null else category to filteredStreams
        }
    }

    private var movieMetadataDiagStarted = false

    private var moviePosterDiagStarted = false

    private var movieCategoryDiagStarted = false

    private var lastDisplayedCategories: List<Pair<Category, List<Movie>>> = emptyList()

    private fun filterContentByHealth(
        type: ContentType,
        streams: List<Movie>
    ): List<Movie> {
        // Only VOD is health-filtered; live and series lists pass through unchanged.
        if (type != ContentType.VOD) {
            return streams
        }

        // Streams with a non-positive id have no health key, so they always stay visible.
        val filtered = streams.filter { stream ->
            if (stream.streamId <= 0) {
                true
            } else {
                val contentKey = "movie_${stream.streamId}"
                contentHealthManager.shouldBeVisible(contentKey)
            }
        }

        Log.d(
            "IXRIVIK_HEALTH_CATALOG",
            "VOD total=${streams.size} | visibles=${filtered.size} | ocultas=${streams.size - filtered.size}"
        )

        return filtered
    }

    var movieHealthScanStarted = false

    private fun startMovieHealthScanBatch(movies: List<Movie>) {
        if (movieHealthScanStarted) return
        if (movies.isEmpty()) return
        if (username.isBlank() || password.isBlank()) return
        if (serverUrl.isBlank()) return

        // The flag is set before launching and is never reset here, so repeated displayCatalog
        // calls start at most one scan per activity instance.
        movieHealthScanStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            with(this@MainActivity) {
                startMovieHealthScanBatchTask(
                    movies = movies,
                    activity = this@MainActivity
                )
            }
        }
    }

    private fun startMovieMetadataDiagnostic(roomMovies: List<Movie>) {
        if (movieMetadataDiagStarted) return
        if (roomMovies.isEmpty()) return
        if (username.isBlank() || password.isBlank()) return
        if (serverUrl.isBlank()) return

        movieMetadataDiagStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            with(this@MainActivity) {
                startMovieMetadataDiagnosticTask(
                    roomMovies = roomMovies,
                    activity = this@MainActivity
                )
            }
        }
    }

    /**
     * Unlike the other diagnostics, this one needs no credentials or server URL.
     */
    private fun startMoviePosterDiagnostic(movies: List<Movie>) {
        if (moviePosterDiagStarted) return
        if (movies.isEmpty()) return

        moviePosterDiagStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            startMoviePosterDiagnosticTask(movies)
        }
    }

    private fun startMovieCategoryDiagnostic(movies: List<Movie>) {
        if (movieCategoryDiagStarted) return
        if (movies.isEmpty()) return
        if (username.isBlank() || password.isBlank()) return
        if (serverUrl.isBlank()) return

        movieCategoryDiagStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            with(this@MainActivity) {
                startMovieCategoryDiagnosticTask(
                    movies = movies,
                    activity = this@MainActivity
                )
            }
        }
    }

    private fun displayCatalog(type: ContentType, streams: List<Movie>, categories: List<Category>) {
        // Results for a type the user has already switched away from are dropped, so a slow load
        // cannot overwrite the catalog now on screen.
        if (currentType != type) return

        if (type == ContentType.VOD) {
            startMovieHealthScanBatch(streams)
            startMovieMetadataDiagnostic(streams)
            startMoviePosterDiagnostic(streams)
            startMovieCategoryDiagnostic(streams)
        }

        // copia sin filtro de salud
        lastDisplayedCategories = mapStreamsByCategory(categories, streams)

        // lastDisplayedCategories above is built before this filter, so it still holds streams the
        // health check hides.
        val visibleStreams = filterContentByHealth(
            type = type,
            streams = streams
        )

        val mappedCategories = mapStreamsByCategory(categories, visibleStreams)

        // Only VOD and series get the continue-watching row prepended; live uses the mapped rows
        // as they are.
        val categoriesForAdapter = when (type) {
            ContentType.VOD,
            ContentType.SERIES -> prependContinueWatching(
                categories = mappedCategories,
                type = type
            )

            else -> mappedCategories
        }

        categoryAdapter.updateData(categoriesForAdapter)
        updateRandomHero(visibleStreams, type)

        // Scrolling is skipped when the adapter is empty, because there is no position 0 to scroll
        // to.
        if (categoriesForAdapter.isNotEmpty()) {
            binding.rvHomeRows.scrollToPosition(0)
        }
    }

    private fun mapStreamsByCategory(
        categories: List<Category>,
        allStreams: List<Movie>
    ): List<Pair<Category, List<Movie>>> {

        // Example: categories [1, 2] and streams with ids 1, 1, 3 and null give row 1 with two
        // streams, no row 2, and OTROS with the streams of 3 and null. Null maps to
        // "uncategorized", which is not in the list.
        val knownIds = categories
            .map { it.categoryId }
            .toSet()

        // Solo usar películas cuya categoría está en la lista recibida.
        val apiStreams = allStreams.filter { stream ->
            val categoryId = stream.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized"
            // This filter and the orphan filter below are exact complements, so each stream lands
            // in exactly one row.
            knownIds.contains(categoryId)
        }

        val grouped = apiStreams.groupBy { stream ->
            stream.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized"
        }

        // Rows keep the order of the received categories, and categories without streams are left
        // out.
        val mappedCategories = categories.mapNotNull { category ->
            val streams = grouped[category.categoryId].orEmpty()
            if (streams.isEmpty()) null else category to streams
        }.toMutableList()

        // Películas cuya categoría NO está en la lista recibida.
        // No se eliminan; se agrupan en OTROS al final de la lista.
        val orphanStreams = allStreams.filter { stream ->
            val categoryId = stream.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized"
            !knownIds.contains(categoryId)
        }

        // The logged ids come from the raw categoryId, so null ids are left out of the log even
        // though those streams are grouped here.
        if (orphanStreams.isNotEmpty()) {
            val orphanCategory = Category(
                categoryId = "__IXRIVIK_OTHER__",
                categoryName = "OTROS"
            )

            // OTROS is always appended last, after every known category.
            mappedCategories += orphanCategory to orphanStreams

            Log.d(
                "IXRIVIK_CATEGORY_CLEAN",
                "Categorías huérfanas agrupadas en OTROS | peliculas=${orphanStreams.size} | ids=${orphanStreams.mapNotNull { it.categoryId }.distinct().joinToString(",")}"
            )
        }

        return mappedCategories
    }

}
