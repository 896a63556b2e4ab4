package com.ixrivik.player

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener,
    SeriesDetailsDialog.Listener {

    private companion object {
        val HOME_PREMIUM_CATEGORY_KEYWORDS = listOf(
            "PREMIUM",
            "VIP",
            "PPV",
            "PAY PER VIEW",
            "DEPORTES PREMIUM",
            "SPORTS PREMIUM"
        )
    }

    private lateinit var binding: ActivityHomeBinding

    private lateinit var categoryAdapter: CategoryAdapter

    private var showingHome = false
    private var showingFavorites = false
    private var showingContinueWatching = false
    private var showingCatalog = false

    /**
     * The four flags are mutually exclusive; setting Home first lets the coroutine detect a later
     * navigation away.
     */
    private fun showHomeContent() {
        showingHome = true
        showingFavorites = false
        showingContinueWatching = false
        showingCatalog = false
        updateNavigationSelection(binding.btnHome)

        // When the sports Home is shown, none of the catalog loading below runs, and the loading
        // indicator is cleared immediately.
        if (showSportsHomeIfAvailable()) {
            showLoading(false)
            return
        }

        showStandardContentArea()
        showLoading(true)
        lifecycleScope.launch {
            try {
                var liveChannels = withContext(Dispatchers.IO) {
                    CatalogRepository.loadLiveItems(this@MainActivity)
                }

                var movies = withContext(Dispatchers.IO) {
                    CatalogRepository.loadMovieItems(this@MainActivity)
                }

                var series = withContext(Dispatchers.IO) {
                    CatalogRepository.loadSeriesItems(this@MainActivity)
                }

                // A sync runs if any one of the three lists is empty, not only when all are, so a
                // catalog with no series still triggers a full sync on every Home visit.
                if (liveChannels.isEmpty() || movies.isEmpty() || series.isEmpty()) {
                    val syncResult = withContext(Dispatchers.IO) {
                        CatalogSyncManager.runCatalogSync(this@MainActivity)
                    }

                    logCatalogSyncResult(syncResult)

                    // After a sync the live list comes from refreshAfterSync, while movies and
                    // series use the reload variants rather than the plain loaders used above.
                    liveChannels = withContext(Dispatchers.IO) {
                        CatalogSyncManager.refreshAfterSync(this@MainActivity)
                    }

                    movies = withContext(Dispatchers.IO) {
                        CatalogRepository.reloadMovieItems(this@MainActivity)
                    }

                    series = withContext(Dispatchers.IO) {
                        CatalogRepository.reloadSeriesItems(this@MainActivity)
                    }
                }

                // The user may have left Home while the loads and sync ran; without this check the
                // Home rows would overwrite whatever screen is now showing.
                if (!showingHome) return@launch

                val liveCategories = withContext(Dispatchers.IO) {
                    CatalogRepository.loadLiveCategories(this@MainActivity)
                }

                val premiumChannels = buildPremiumChannels(
                    channels = liveChannels,
                    categories = liveCategories
                )

                val popularMovies = buildPopularMovies(movies)
                val popularSeries = buildPopularSeries(series)

                // Rows are added in fixed order (premium, movies, series) and empty ones are
                // skipped, so positions in the list are not stable across loads.
                val homeRows = mutableListOf<Pair<Category, List<Movie>>>()

                if (premiumChannels.isNotEmpty()) {
                    homeRows.add(
                        Category(
                            "home_premium_channels",
                            "★ CANALES PREMIUM ★"
                        ) to premiumChannels
                    )
                }

                if (popularMovies.isNotEmpty()) {
                    homeRows.add(
                        Category(
                            "home_popular_movies",
                            "★ PELÍCULAS POPULARES ★"
                        ) to popularMovies
                    )
                }

                if (popularSeries.isNotEmpty()) {
                    homeRows.add(
                        Category(
                            "home_popular_series",
                            "★ SERIES POPULARES ★"
                        ) to popularSeries
                    )
                }

                categoryAdapter.updateData(homeRows)
                binding.rvHomeRows.scrollToPosition(0)

                showLoading(false)

                Log.d(
                    "IXRIVIK_HOME",
                    "Home listo | premium=${premiumChannels.size} | movies=${popularMovies.size} | series=${popularSeries.size}"
                )

                // The health scan starts only after the rows are displayed, so it never delays the
                // first paint; it receives the full movie list, not just the popular ones.
                startMovieHealthScanBatch(movies)
            } catch (exception: Exception) {
                // Any failure, including one from the sync, leaves the adapter with its previous
                // data and only hides the spinner.
                showLoading(false)
                Log.e("IXRIVIK_HOME", "Error preparando Home", exception)
                Toast.makeText(
                    this@MainActivity,
                    "No se pudo preparar Inicio",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun buildPremiumChannels(
        channels: List<Movie>,
        categories: List<Category>
    ): List<Movie> {
        // An empty channel list returns early, so Home then has no premium row at all.
        if (channels.isEmpty()) return emptyList()

        // Category names are matched case-insensitively by substring, so "Deportes Premium HD"
        // matches both "PREMIUM" and "DEPORTES PREMIUM"; a set keeps the lookup per channel cheap.
        val premiumCategoryIds = categories
            .filter { category ->
                val name = category.categoryName.uppercase()
                HOME_PREMIUM_CATEGORY_KEYWORDS.any { keyword -> name.contains(keyword) }
            }
            .map { it.categoryId }
            .toSet()

        // Primero intentar usar categorías que parezcan premium
        val premium = channels
            .asSequence()
            .filter { it.streamId > 0 }
            .filter { premiumCategoryIds.contains(it.categoryId) }
            .sortedBy { it.title }
            .take(20)
            .toList()

        // Each tier is tried only when the previous one yields nothing; tiers are never mixed to
        // fill up to 20.
        if (premium.isNotEmpty()) return premium

        // Si no hay categorías premium, usar canales con marcas fuertes aunque estén en otra categoría
        val marker = channels
            .asSequence()
            .filter { it.streamId > 0 }
            .filter { channel ->
                val text = "${channel.title} ${channel.streamUrl}".uppercase()
                // These brand tokens are checked against the title and the stream URL together, so
                // a brand appearing only in the URL still qualifies the channel.
                text.contains("ESPN") ||
                text.contains("FOX") ||
                text.contains("TNT") ||
                text.contains("HBO") ||
                text.contains("DISNEY") ||
                text.contains("PREMIUM") ||
                text.contains("VIP")
            }
            .sortedBy { it.title }
            .take(20)
            .toList()

        if (marker.isNotEmpty()) return marker

        // Último respaldo: no dejar vacío, mostrar algunos canales en vivo
        return channels
            .asSequence()
            .filter { it.streamId > 0 }
            .sortedBy { it.title }
            .take(20)
            .toList()
    }
}
