package com.ixrivik.player

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.models.Movie
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity :
    AppCompatActivity(),
    MovieDetailsDialog.Listener,
    SeriesDetailsDialog.Listener {

    private lateinit var binding: ActivityHomeBinding
    internal lateinit var catalogSyncManager: CatalogSyncManager
    private lateinit var categoryAdapter: CategoryAdapter
    private var showingCatalog = false
    private val tag = "MainActivity"
    private var currentType = ContentType.LIVE
    private var showingFavorites = false
    private var showingContinueWatching = false

    private fun updateRandomHero(items: List<Movie>, type: ContentType) {
        // Only items with a poster are picked. With none, the hero keeps its previous contents.
        val candidate = items.filter { !it.posterUrl.isNullOrBlank() }.randomOrNull() ?: return
        binding.tvHeroLabel.text = when (type) {
            ContentType.LIVE -> "CANAL DESTACADO"
            ContentType.VOD -> "ESTRENO DESTACADO"
            ContentType.SERIES -> "SERIE DESTACADA"
        }
        binding.tvHeroTitle.text = candidate.displayTitle
        binding.tvHeroMetadata.text = when (type) {
            ContentType.LIVE -> "TV en vivo"
            // A blank rating string falls back to the bare type label, so no empty star is shown.
            ContentType.VOD -> candidate.rating
                ?.toString()
                ?.takeIf { it.isNotBlank() }
                ?.let { "Pel\u00edcula  \u2022  \u2605 $it" }
                ?: "Pel\u00edcula"
            ContentType.SERIES -> candidate.rating
                ?.toString()
                ?.takeIf { it.isNotBlank() }
                ?.let { "Serie  \u2022  \u2605 $it" }
                ?: "Serie"
        }
        binding.tvHeroDescription.text = "Selecciona una portada para consultar todos los detalles."
        Glide.with(this)
            .load(candidate.backdropUrl)
            .centerCrop()
            .into(binding.imgHeroBackground)
    }

    private fun updateSelectedButton(type: ContentType) {
        when (type) {
            ContentType.VOD -> Unit
            // The type button is highlighted only while no favorites, continue-watching or catalog
            // view owns the selection. VOD never changes it here.
            ContentType.LIVE -> if (!showingFavorites && !showingContinueWatching && !showingCatalog) {
                updateNavigationSelection(binding.btnLive)
            }
            ContentType.SERIES -> if (!showingFavorites && !showingContinueWatching && !showingCatalog) {
                updateNavigationSelection(binding.btnSeries)
            }
        }
    }

    /**
     * Shows stored streams at once, then upgrades in place: server categories first, then a
     * refresh if one is due. Each later step redraws only while the user is still on the same
     * type.
     */
    private fun loadCategorizedContent(type: ContentType) {
        showLoading(true)
        lifecycleScope.launch {
            try {
                var localStreams = withContext(Dispatchers.IO) { localStreams(type) }
                if (localStreams.isEmpty()) {
                    // An empty local store is treated as a first run. One sync is awaited before
                    // giving up, so a fresh install still shows content on its first load.
                    val syncResult = withContext(Dispatchers.IO) { firstSyncResult() }
                    logCatalogSyncResult(syncResult)
                    localStreams = withContext(Dispatchers.IO) { localStreams(type) }
                }
                // The user may have switched tabs during the I/O above. A stale load must not draw
                // over the newer type's catalog or clear its spinner.
                if (currentType != type) return@launch

                if (localStreams.isEmpty()) {
                    showLoading(false)
                    categoryAdapter.updateData(emptyList())
                    Toast.makeText(
                        this@MainActivity,
                        "No se encontr\u00f3 contenido disponible",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@launch
                }

                val localCategories = buildLocalCategories(localStreams)
                displayCatalog(type, localStreams, localCategories)
                showLoading(false)

                // Categories built locally are shown first so the screen is not blank while the
                // server answers. An empty server reply keeps the local grouping.
                val serverCategories = withContext(Dispatchers.IO) { serverCategories(type) }
                if (currentType == type && serverCategories.isNotEmpty()) {
                    displayCatalog(type, localStreams, serverCategories)
                }

                if (catalogSyncManager.isRefreshDue()) {
                    val refreshResult = withContext(Dispatchers.IO) { syncResult() }
                    logCatalogSyncResult(refreshResult)
                    if (refreshResult is CatalogSyncManager.SyncResult.Success && currentType == type) {
                        val refreshedStreams = withContext(Dispatchers.IO) { refreshedStreams(type) }
                        val refreshedCategories = withContext(Dispatchers.IO) { refreshedCategories(type) }
                        // An empty refresh result leaves the current catalog on screen instead of
                        // replacing it with nothing.
                        if (refreshedStreams.isNotEmpty() && currentType == type) {
                            // If the refresh returns streams but no categories, the streams are
                            // grouped locally rather than shown under the older category list.
                            val categories = if (refreshedCategories.isNotEmpty()) {
                                refreshedCategories
                            } else {
                                buildLocalCategories(refreshedStreams)
                            }
                            displayCatalog(type, refreshedStreams, categories)
                        }
                    }
                }
            } catch (exception: Exception) {
                Log.e(tag, "Error cargando contenido local ${type.name}", exception)
                if (currentType == type) {
                    showLoading(false)
                    Toast.makeText(
                        this@MainActivity,
                        "No se pudo cargar el contenido local",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }
}
