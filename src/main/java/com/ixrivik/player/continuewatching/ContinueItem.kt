package com.ixrivik.player.continuewatching

import java.io.Serializable

/**
 * Modelo universal para "Seguir viendo".
 *
 * Sirve tanto para películas como para series.
 *
 * Para series usamos una clave única:
 * SERIES_{seriesId}
 *
 * Esto evita duplicados: si estás viendo varios capítulos de la misma serie,
 * la serie aparece una sola vez en "Seguir viendo" y siempre mantiene el
 * último episodio reproducido.
 */
data class ContinueItem(
    val contentKey: String,
    val contentType: String,
    val title: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val streamUrl: String,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val movieId: Int = 0,
    val seriesId: Int = 0,
    val episodeId: Int = 0,
    val episodeNumber: Int = 0,
    val seasonNumber: Int = 0,
    val episodeTitle: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
) : Serializable {

    /**
     * Matches contentType case-insensitively, so "series" or "Series" read from storage still
     * count as a series.
     */
    val isSeries: Boolean
        get() = contentType.equals(TYPE_SERIES, ignoreCase = true)

    val isMovie: Boolean
        get() = contentType.equals(TYPE_MOVIE, ignoreCase = true)

    val progressPercent: Int
        get() {
            // Returns 0 when the duration is unknown or zero, which avoids dividing by zero.
            if (durationMs <= 0L) return 0
            val percentage = ((positionMs.toDouble() / durationMs.toDouble()) * 100.0).toInt()
            // Clamped because a position past the duration would give over 100, e.g. 130000 of
            // 100000 ms gives 130.
            return percentage.coerceIn(0, 100)
        }

    val displaySubtitle: String
        get() {
            return if (isSeries) {
                // Pads to two digits, so season 3 episode 7 reads "T03E07"; a missing number shows
                // as "??".
                val season = if (seasonNumber > 0) seasonNumber.toString().padStart(2, '0') else "??"
                val episode = if (episodeNumber > 0) episodeNumber.toString().padStart(2, '0') else "??"
                "T${season}E$episode"
            } else {
                "Película"
            }
        }

    companion object {
        const val TYPE_MOVIE = "MOVIE"
        const val TYPE_SERIES = "SERIES"

        fun createMovieKey(movieId: Int): String {
            return "MOVIE_$movieId"
        }

        fun createSeriesKey(seriesId: Int): String {
            return "SERIES_$seriesId"
        }

        /**
         * The episodeId is ignored, so every episode of a series shares one key and a new episode
         * replaces the old entry.
         */
        fun createEpisodeKey(seriesId: Int, episodeId: Int): String {
            return createSeriesKey(seriesId)
        }
    }
}
