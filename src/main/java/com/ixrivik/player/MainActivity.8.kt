package com.ixrivik.player

import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.models.Movie
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog

/**
 * The activity acts as the listener for both the movie and series detail dialogs.
 */
class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }

    private lateinit var binding: ActivityHomeBinding

    private lateinit var categoryAdapter: CategoryAdapter

    /**
     * Null until the first content type is chosen, so the first selection always loads.
     */
    private var currentType: ContentType? = null
    private var showingFavorites = false
    private var showingContinueWatching = false
    private var showingCatalog = false
    private var showingHome = false

    private fun updateCatalogFocusedHero(movie: Movie) {
        binding.tvHeroLabel.text = if (movie.isSeries) "SERIE" else "PELÍCULA"
        binding.tvHeroTitle.text = movie.displayTitle

        // Without a usable year, take the first 19xx/20xx year found in the release date
        val year = movie.year?.trim()?.takeIf { it.isNotBlank() && it != "0" }
            ?: (movie.seriesReleaseDate?.takeIf { it.isNotBlank() }
                ?: movie.releaseDate?.takeIf { it.isNotBlank() })?.let { date ->
                Regex("(19|20)\\d{2}").find(date)?.value
            }

        val genre = movie.genre?.trim()?.takeIf { it.isNotBlank() }

        // A rating of 0 or 0.0 counts as missing, so the metadata line omits the star instead of
        // showing "★ 0.0".
        val rating = movie.rating?.toString()?.trim()
            ?.takeIf { it.isNotBlank() && it != "0" && it != "0.0" }

        binding.tvHeroMetadata.text = buildString {
            append(if (movie.isSeries) "Serie" else "Película")
            if (year != null) append("  •  ").append(year)
            if (genre != null) append("  •  ").append(genre)
            if (rating != null) append("  •  ★ ").append(rating)
        }

        binding.tvHeroDescription.text =
            movie.plot?.trim()?.takeIf { it.isNotBlank() }
                ?: if (movie.isSeries) {
                    "Selecciona la serie para consultar sus temporadas y episodios."
                } else {
                    "Selecciona la película para consultar todos sus detalles."
                }

        // Falls back from backdrop to poster to cover; if all are blank, Glide gets a null model
        // and shows the error placeholder.
        val backdropUrl = movie.backdropUrl?.takeIf { it.isNotBlank() }
            ?: movie.posterUrl?.takeIf { it.isNotBlank() }
            ?: movie.cover?.takeIf { it.isNotBlank() }

        Glide.with(this)
            .load(backdropUrl)
            .centerCrop()
            .placeholder(R.drawable.bg_home_placeholder)
            .error(R.drawable.bg_home_placeholder)
            .into(binding.imgHeroBackground)
    }

    private fun configureInitialFocus() {
        // Posted so focus is requested after the view is laid out and able to take it.
        binding.btnLive.post {
            binding.btnLive.requestFocus()
        }
    }

    private fun configureButtonFocusEffects() {
        val buttons = listOf(
            binding.btnHome,
            binding.btnLive,
            binding.btnMovies,
            binding.btnSeries,
            binding.btnFavorites,
            binding.btnRecent,
            binding.btnCatalog,
            binding.btnSearch,
            binding.btnSettings,
            binding.btnLogout
        )

        // Focused buttons grow 7% over 150 ms and rise to elevation 18 so they stand out on a TV;
        // losing focus restores scale 1.0 and elevation 2.
        buttons.forEach { button ->
            button.setOnFocusChangeListener { view, hasFocus ->
                view.animate()
                    .scaleX(if (hasFocus) 1.07f else 1.0f)
                    .scaleY(if (hasFocus) 1.07f else 1.0f)
                    .setDuration(150)
                    .start()

                view.elevation = if (hasFocus) 18f else 2f
            }
        }
    }

    private fun selectContentType(type: ContentType) {
        // Runs before the early return so the standard area is restored even when the rows are
        // only scrolled to the top.
        showStandardContentArea()

        // Read before the flags are cleared below; clearing first would always make this false.
        val needsReload = showingFavorites || showingContinueWatching
        showingFavorites = false
        showingContinueWatching = false
        showingCatalog = false
        showingHome = false

        // Reuse the loaded rows only when the same type is re-selected, rows exist, and the
        // previous view was neither favorites nor continue-watching; those modes replace the rows,
        // so they force a reload.
        if (!needsReload && currentType == type && categoryAdapter.itemCount > 0) {
            binding.rvHomeRows.smoothScrollToPosition(0)
            return
        }

        // Set before loading so a repeat selection of this type can take the early return above.
        currentType = type

        updateHeroContent(type)
        updateSelectedButton(type)
        loadCategorizedContent(type)
    }

    private fun updateHeroContent(type: ContentType) {
        when (type) {
            ContentType.LIVE -> {
                binding.tvHeroLabel?.text = "TV EN VIVO"
                binding.tvHeroTitle?.text = "Tus canales favoritos"
                binding.tvHeroMetadata?.text = "Noticias  •  Deportes  •  Entretenimiento"
                binding.tvHeroDescription?.text =
                    "Explora todos los canales disponibles organizados por categorías."
            }

            ContentType.VOD -> {
                binding.tvHeroLabel?.text = "PELÍCULAS"
                binding.tvHeroTitle?.text = "Cine para disfrutar"
                binding.tvHeroMetadata?.text =
                    "Acción  •  Drama  •  Comedia"
                binding.tvHeroDescription?.text =
                    "Descubre películas organizadas por género y comienza a reproducirlas al instante."
            }

            ContentType.SERIES -> {
                binding.tvHeroLabel?.text = "SERIES"
                binding.tvHeroTitle?.text = "Historias para continuar"
                binding.tvHeroMetadata?.text =
                    "Temporadas  •  Episodios  •  Estrenos"
                binding.tvHeroDescription?.text =
                    "Explora las series disponibles y encuentra rápidamente tus contenidos favoritos."
            }
        }
    }

}
