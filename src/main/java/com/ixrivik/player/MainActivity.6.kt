package com.ixrivik.player

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog

/**
 * Home screen that swaps one RecyclerView between content adapters and fills a shared hero banner
 * from the first item; it also receives the two details dialogs' callbacks.
 */
class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {
    private lateinit var binding: ActivityHomeBinding

    /**
     * These four flags are set together so that exactly one section is marked active after each
     * show* call.
     */
    private var showingFavorites = false
    private var showingContinueWatching = false
    private var showingCatalog = false
    private var showingHome = false

    private lateinit var favoritesManager: FavoritesManager
    private lateinit var recentRowsAdapter: SpecialThreeRowsAdapter
    private lateinit var favoriteRowsAdapter: SpecialThreeRowsAdapter

      private fun showContinueWatchingContent() {
        // The standard content area is shown before the flags and adapter change, so an empty list
        // still ends with the list area visible.
        showStandardContentArea()
        showingFavorites = false
        showingContinueWatching = true
        showingCatalog = false
        showingHome = false

        updateRecentButtonSelection()

        val movies = getContinueWatchingMovies()
        binding.rvHomeRows.adapter = recentRowsAdapter
        // Items are submitted even when empty, so a previous section's rows never remain on
        // screen.
        recentRowsAdapter.submitItems(movies)

        if (movies.isEmpty()) {
            binding.tvHeroLabel.text = "CONTINUAR VIENDO"
            binding.tvHeroTitle.text = "No tienes contenido pendiente"
            binding.tvHeroMetadata.text = "Películas y series"
            binding.tvHeroDescription.text = "El contenido que dejes a medias aparecerá aquí."
            binding.imgHeroBackground.setImageResource(R.drawable.bg_home_placeholder)
            Toast.makeText(this, "No tienes contenido pendiente", Toast.LENGTH_SHORT).show()
            // On an empty list the hero keeps placeholder text and no focus request is posted,
            // since there is no first item to focus.
            return
        }

        // The hero is updated only when a ContinueItem is found for the first movie; otherwise it
        // keeps whatever it last showed.
        findContinueItem(movies.first())?.let { updateContinueWatchingHero(it) }

        binding.rvHomeRows.scrollToPosition(0)
        // The 120 ms delay gives the adapter time to lay out the new rows before focus is
        // requested on the first item.
        binding.rvHomeRows.postDelayed(
            { recentRowsAdapter.requestFirstItemFocus(binding.rvHomeRows) },
            120L
        )
    }

    private fun updateRecentButtonSelection() {
        updateNavigationSelection(binding.btnRecent)
    }

    private fun updateContinueWatchingHero(item: ContinueItem) {
        binding.tvHeroLabel.text = "CONTINUAR VIENDO"
        binding.tvHeroTitle.text = item.title
        binding.tvHeroMetadata.text = buildString {
            // For series the subtitle replaces the type label, and progress is shown as a whole
            // percent, for example "Película  •  45% visto".
            append(if (item.isSeries) item.displaySubtitle else "Película")
            append("  •  ")
            append("${item.progressPercent}% visto")
        }
        // A blank episode title falls back to the generic series text, just as a null one does.
        binding.tvHeroDescription.text = if (item.isSeries) {
            item.episodeTitle
                ?.takeIf { it.isNotBlank() }
                ?: "Continúa el episodio donde lo dejaste."
        } else {
            "Continúa la película desde el punto donde la dejaste."
        }

        // The backdrop is preferred and the poster is the fallback; both a missing URL and a
        // failed load show the placeholder.
        Glide.with(this)
            .load(item.backdropUrl ?: item.posterUrl)
            .centerCrop()
            .placeholder(R.drawable.bg_home_placeholder)
            .error(R.drawable.bg_home_placeholder)
            .into(binding.imgHeroBackground)
    }

      private fun showFavoriteContent() {
        showStandardContentArea()

        showingFavorites = true
        showingContinueWatching = false
        showingCatalog = false
        showingHome = false

        val favorites = favoritesManager.getFavorites()
        updateFavoriteButtonSelection()

        binding.rvHomeRows.adapter = favoriteRowsAdapter
        favoriteRowsAdapter.submitItems(favorites)

        if (favorites.isEmpty()) {
            binding.tvHeroLabel.text = "FAVORITOS"
            binding.tvHeroTitle.text = "Tu lista está vacía"
            binding.tvHeroMetadata.text = "Agrega canales, películas o series"
            binding.tvHeroDescription.text =
                "Presiona FAVORITO en cualquier contenido para guardarlo aquí."
            binding.imgHeroBackground.setImageResource(R.drawable.bg_home_placeholder)
            Toast.makeText(this, "Todavía no has agregado favoritos", Toast.LENGTH_SHORT).show()
            return
        }

        updateFavoriteHero(favorites.first())

        binding.rvHomeRows.scrollToPosition(0)
        binding.rvHomeRows.postDelayed(
            { favoriteRowsAdapter.requestFirstItemFocus(binding.rvHomeRows) },
            120L
        )
    }

    private fun updateFavoriteHero(favorite: Movie) {
        binding.tvHeroLabel.text = "FAVORITOS"
        binding.tvHeroTitle.text = favorite.displayTitle

        // isLive is checked first, so an item flagged both live and series is labelled as TV.
        val typeText = when {
            favorite.isLive -> "TV en vivo"
            favorite.isSeries -> "Serie"
            else -> "Película"
        }
        val genre = favorite.genre?.takeIf { it.isNotBlank() }
        // A rating of "0" or "0.0" is treated as absent, so unrated items show no star.
        val rating = favorite.rating?.toString()?.takeIf {
            it.isNotBlank() && it != "0" && it != "0.0"
        }

        binding.tvHeroMetadata.text = buildString {
            append(typeText)
            genre?.let {
                append("  •  ")
                append(it)
            }
            rating?.let {
                // Live channels never show a rating, even when one is set.
                if (!favorite.isLive) {
                    append("  •  ★ ")
                    append(it)
                }
            }
        }

        binding.tvHeroDescription.text = favorite.plot
            ?.takeIf { it.isNotBlank() }
            ?: when {
                favorite.isLive -> "Canal guardado en tu lista de favoritos."
                favorite.isSeries -> "Serie guardada en tu lista. Selecciona la portada para ver sus episodios."
                else -> "Película guardada en tu lista de favoritos."
            }

        Glide.with(this)
            .load(favorite.backdropUrl ?: favorite.posterUrl)
            .centerCrop()
            .placeholder(R.drawable.bg_home_placeholder)
            .error(R.drawable.bg_home_placeholder)
            .into(binding.imgHeroBackground)
    }

      private fun updateFavoriteButtonSelection() {
        updateNavigationSelection(binding.btnFavorites)
    }

    /**
     * Groups favorites in the fixed order live, movies, series and leaves out empty groups; an
     * item flagged both live and series goes into both the live and series rows.
     */
    private fun buildFavoriteCategories(favorites: List<Movie>): List<Pair<Category, List<Movie>>> {
        val result = mutableListOf<Pair<Category, List<Movie>>>()

        val liveFavorites = favorites.filter { it.isLive }
        val movieFavorites = favorites.filter { !it.isLive && !it.isSeries }
        val seriesFavorites = favorites.filter { it.isSeries }

        if (liveFavorites.isNotEmpty()) {
            result.add(
                Category(
                    id = "favorites_live",
                    name = "TV FAVORITA"
                ) to liveFavorites
            )
        }

        if (movieFavorites.isNotEmpty()) {
            result.add(
                Category(
                    id = "favorites_movies",
                    name = "PELÍCULAS FAVORITAS"
                ) to movieFavorites
            )
        }

        if (seriesFavorites.isNotEmpty()) {
            result.add(
                Category(
                    id = "favorites_series",
                    name = "SERIES FAVORITAS"
                ) to seriesFavorites
            )
        }

        return result
    }

}
