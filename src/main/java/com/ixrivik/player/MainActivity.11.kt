package com.ixrivik.player

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Movie
import com.ixrivik.player.models.series.Episode
import com.ixrivik.player.session.SessionGuardian
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(),
    MovieDetailsDialog.Listener,
    SeriesDetailsDialog.Listener {

    private lateinit var binding: ActivityHomeBinding

    // Estado de sesión
    var username: String? = null
    var password: String? = null
    lateinit var serverUrl: String

    private var lastSessionValidationAt = 0L
    private var sessionTerminationStarted = false
    private var sessionValidationRunning = false

    // =========================================================
    // SINCRONIZACIÓN DE CATÁLOGO
    // =========================================================

    private lateinit var continueWatchingManager: ContinueWatchingManager
    private lateinit var favoritesManager: FavoritesManager

    private fun logCatalogSyncResult(result: CatalogSyncManager.SyncResult) {
        when (result) {
            is CatalogSyncManager.SyncResult.Success -> {
                Log.d(
                    "CATALOG_SYNC",
                    "Catálogo actualizado: TV=${result.counts.live}, Películas=${result.counts.movies}, Series=${result.counts.series}"
                )
            }

            is CatalogSyncManager.SyncResult.UsingCache -> {
                Log.d(
                    "CATALOG_SYNC",
                    "Usando catálogo local: TV=${result.counts.live}, Películas=${result.counts.movies}, Series=${result.counts.series}"
                )
            }

            is CatalogSyncManager.SyncResult.CacheFallback -> {
                Log.w(
                    "CATALOG_SYNC",
                    "Se conserva la caché local. ${result.message}",
                    result.exception
                )
            }

            is CatalogSyncManager.SyncResult.Error -> {
                Log.e("CATALOG_SYNC", result.message, result.exception)
            }
        }
    }

    // =========================================================
    // PELÍCULAS
    // =========================================================

    // Detalle profesional de película
    private fun showMovieDetails(movie: Movie) {
        if (supportFragmentManager.findFragmentByTag(
                "MovieDetailsDialog"
            ) != null
        ) {
            return
        }

        MovieDetailsDialog.newInstance(movie)
            .show(supportFragmentManager, "MovieDetailsDialog")
    }

    // =========================================================
    // FAVORITOS
    // =========================================================

    private var showingFavorites = false

    override fun onToggleFavorite(movie: Movie) {
        val isFavorite = favoritesManager.toggleFavorite(movie)

        val message = if (isFavorite) {
            "${movie.displayTitle} agregado a Favoritos"
        } else {
            "${movie.displayTitle} eliminado de Favoritos"
        }

        Toast.makeText(
            this,
            message,
            Toast.LENGTH_SHORT
        ).show()

        if (showingFavorites) {
            showFavoriteContent()
        }
    }

    // =========================================================
    // REPRODUCCIÓN
    // =========================================================

    private fun showLoading(isLoading: Boolean) {
        binding.homeLoadingContainer.visibility =
            if (isLoading) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    // =========================================================
    // REPRODUCCIÓN MOVIE / SERIES
    // =========================================================

    override fun onPlayMovie(movie: Movie) {
        if (movie.isSeries) {
            showSeriesDetails(movie)
            return
        }

        openSelectedContent(movie)
    }

    // Lanza el reproductor para películas y TV.
    // Las series no entran por aquí; para ellas se abre el detalle de episodios.
    private fun openSelectedContent(selectedMovie: Movie) {
        val streamUrl = buildStreamUrl(selectedMovie)
        val channelName = selectedMovie.displayTitle
        val contentType = when {
            selectedMovie.isLive -> "LIVE"
            selectedMovie.isSeries -> "SERIES"
            else -> "MOVIE"
        }

        val playerIntent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", channelName)
            putExtra("CONTENT_TYPE", contentType)

            if (!selectedMovie.isLive) {
                val contentKey =
                    ContinueItem.createMovieKey(selectedMovie.streamId)

                val savedItem =
                    continueWatchingManager.getItem(contentKey)

                putExtra("CONTENT_KEY", contentKey)
                putExtra(
                    "CONTENT_TITLE",
                    selectedMovie.displayTitle
                )
                putExtra(
                    "MOVIE_ID",
                    selectedMovie.streamId
                )
                putExtra(
                    "POSTER_URL",
                    selectedMovie.posterUrl
                )
                putExtra(
                    "BACKDROP_URL",
                    selectedMovie.backdropUrl
                )
                putExtra(
                    "START_POSITION_MS",
                    savedItem?.positionMs ?: 0L
                )
            }
        }

        startActivity(playerIntent)
    }

    // =========================================================
    // SERIES
    // =========================================================

    override fun onEpisodeSelected(
        series: Movie,
        episode: Episode
    ) {
        openSelectedEpisode(
            series = series,
            episode = episode
        )
    }

    private fun showSeriesDetails(series: Movie) {
        if (series.seriesId <= 0) {
            Toast.makeText(
                this,
                "No se encontró el identificador de esta serie",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (supportFragmentManager.findFragmentByTag(
                "SeriesDetailsDialog"
            ) != null
        ) {
            return
        }

        SeriesDetailsDialog.newInstance(
            series = series,
            username = username,
            password = password,
            serverUrl = serverUrl
        ).show(
            supportFragmentManager,
            "SeriesDetailsDialog"
        )
    }

    private fun openSelectedEpisode(
        series: Movie,
        episode: Episode
    ) {
        if (episode.id <= 0) {
            Toast.makeText(
                this,
                "El episodio seleccionado no tiene un ID válido",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val extension = episode.extension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: ""

        val streamUrl =
            "${serverUrl.trimEnd(*charArrayOf())}/series/${username}/${password}/${episode.id}.$extension"

        val episodeNumber = episode.episodeNumber
        val rawEpisodeTitle =
            episode.title?.takeIf { it.isNotBlank() }
                ?: "Episodio $episodeNumber"

        val cleanEpisodeTitle =
            cleanSeriesEpisodeTitle(
                rawEpisodeTitle,
                series.displayTitle
            )

        val contentKey =
            ContinueItem.createSeriesKey(series.seriesId)

        val savedItem =
            continueWatchingManager.getItem(contentKey)

        val playerIntent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", series.displayTitle)
            putExtra("CONTENT_TYPE", "SERIES")

            putExtra("CONTENT_KEY", contentKey)
            putExtra("CONTENT_TITLE", series.displayTitle)
            putExtra("SERIES_TITLE", series.displayTitle)

            putExtra("POSTER_URL", series.posterUrl)
            putExtra("BACKDROP_URL", series.backdropUrl)

            putExtra("SERIES_ID", series.seriesId)
            putExtra("EPISODE_ID", episode.id)
            putExtra("EPISODE_NUMBER", episode.episodeNumber)
            putExtra("EPISODE_TITLE", cleanEpisodeTitle)

            putExtra(
                "START_POSITION_MS",
                if (
                    savedItem != null &&
                    savedItem.episodeId == episode.id
                ) {
                    savedItem.positionMs
                } else {
                    0L
                }
            )
        }

        startActivity(playerIntent)
    }

    private fun openContinueWatchingItem(item: ContinueItem) {
        val streamUrl = item.streamUrl

        val channelName = if (item.isSeries) {
            val episodeTitle =
                item.episodeTitle
                    ?.takeIf { it.isNotBlank() }
                    ?: "Episodio ${item.episodeNumber}"

            "${item.title}$episodeTitle"
        } else {
            item.title
        }

        val contentType =
            if (item.isSeries) "SERIES" else "MOVIE"

        val playerIntent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", channelName)
            putExtra("CONTENT_TYPE", contentType)

            putExtra("CONTENT_KEY", item.contentKey)
            putExtra("CONTENT_TITLE", item.title)
            putExtra("POSTER_URL", item.posterUrl)
            putExtra("BACKDROP_URL", item.backdropUrl)
            putExtra("START_POSITION_MS", item.positionMs)

            if (item.isSeries) {
                putExtra("SERIES_TITLE", item.title)
                putExtra("SERIES_ID", item.seriesId)
                putExtra("EPISODE_ID", item.episodeId)
                putExtra("EPISODE_NUMBER", item.episodeNumber)
                putExtra("SEASON_NUMBER", item.seasonNumber)
                putExtra("EPISODE_TITLE", item.episodeTitle)
            } else {
                putExtra("MOVIE_ID", item.movieId)
            }
        }

        startActivity(playerIntent)
    }

    private fun cleanSeriesEpisodeTitle(
        rawTitle: String,
        seriesTitle: String
    ): String {
        var title = rawTitle.trim()

        if (seriesTitle.isNotBlank()) {
            title = title
                .removePrefix("$seriesTitle")
                .removePrefix("$seriesTitle - ")
                .removePrefix(seriesTitle)
                .trim()
        }

        title = title
            .replace(
                Regex(
                    "",
                    RegexOption.IGNORE_CASE
                ),
                ""
            )
            .trim()

        return title
            .replace(
                Regex(
                    "^Episodio\\s+\\d+\\s*[-·:]?\\s*",
                    RegexOption.IGNORE_CASE
                ),
                ""
            )
            .trim()
    }

    // =========================================================
    // UTILIDADES
    // =========================================================

    // Construye la URL según el tipo real de contenido.
    // Para series no se usa este método; se usa openSelectedEpisode().
    private fun buildStreamUrl(
        movie: Movie
    ): String {
        val normalizedServer =
            serverUrl.trimEnd(*charArrayOf())

        return when {
            movie.isLive -> {
                "$normalizedServer/live/$username/$password/${movie.streamId}"
            }

            movie.isSeries -> {
                error(
                    "Una serie necesita un episodio seleccionado"
                )
            }

            else -> {
                val extension =
                    movie.containerExtension
                        ?.trim()
                        ?.removePrefix(".")
                        ?.takeIf {
                            it.isNotBlank()
                        } ?: ""

                "$normalizedServer/movie/$username/$password/${movie.streamId}.$extension"
            }
        }
    }

    // Valida la sesión como máximo cada 30 s, salvo que se fuerce.
    private fun validateCurrentSession(
        force: Boolean = false
    ) {
        if (
            sessionValidationRunning ||
            sessionTerminationStarted ||
            isFinishing ||
            isDestroyed
        ) {
            return
        }

        val now = System.currentTimeMillis()
        val interval = 30_000L

        if (
            !force &&
            now - lastSessionValidationAt < interval
        ) {
            return
        }

        sessionValidationRunning = true
        lastSessionValidationAt = now

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                validateSessionInBackground(this@MainActivity)
            }

            sessionValidationRunning = false

            if (
                sessionTerminationStarted ||
                isFinishing ||
                isDestroyed
            ) {
                return@launch
            }

            handleSessionValidationResult(result)
        }
    }

    private fun handleSessionValidationResult(
        result: SessionGuardian.ValidationResult
    ) {
        when (result) {
            is SessionGuardian.ValidationResult.Valid -> {
                Log.d(
                    SESSION_TAG,
                    "Sesión validada correctamente."
                )
                binding.tvExpiration.text = "Cuenta activa"
            }

            SessionGuardian.ValidationResult.NoInternet -> {
                Log.w(
                    SESSION_TAG,
                    "Validación aplazada: sin Internet."
                )
            }

            is SessionGuardian.ValidationResult.ServerError -> {
                Log.w(
                    SESSION_TAG,
                    "Validación aplazada: ${result.message}"
                )
            }

            SessionGuardian.ValidationResult.Expired -> {
                showSessionTerminationDialog(
                    title = "Suscripción finalizada",
                    message = "Tu suscripción ha finalizado. Comunícate con tu distribuidor para renovar el servicio."
                )
            }

            SessionGuardian.ValidationResult.InvalidCredentials -> {
                showSessionTerminationDialog(
                    title = "Cuenta modificada",
                    message = "El usuario o la contraseña fueron modificados, o la cuenta ya no es válida. Inicia sesión nuevamente."
                )
            }

            is SessionGuardian.ValidationResult.Disabled -> {
                showSessionTerminationDialog(
                    title = "Cuenta desactivada",
                    message = "La cuenta fue desactivada (${result.status}). Comunícate con tu distribuidor."
                )
            }

            SessionGuardian.ValidationResult.NoSavedSession -> {
                clearSessionAndOpenLogin()
            }
        }
    }

    companion object {
        private const val SESSION_TAG = "IXRIVIK_SESSION"
    }

}
