/*
 * Logs a summary of the movie metadata stored in Room, then fetches the full VOD list from the
 * API. For each id in METADATA_DIAG_MOVIE_IDS, it logs the API and Room fields side by side. The
 * Room movie comes from the passed list, or from catalogRepository when the id is not in that
 * list. If the API call fails, only the Room summary is logged. Any exception is logged rather
 * than rethrown.
 */
package com.ixrivik.player

import android.util.Log
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient

/**
 * Diagnóstico: resume los metadatos en Room y compara ficha API vs Room para METADATA_DIAG_MOVIE_IDS.
 */
internal suspend fun MainActivity.runMovieMetadataDiagnostic(roomMovies: List<Movie>) {
    try {
        val total = roomMovies.size
        // A movie counts as untitled only when both title and name are null or blank. One usable
        // field is enough.
        val sinTitulo = roomMovies.count { it.title.isNullOrBlank() && it.name.isNullOrBlank() }
        val sinPortada = roomMovies.count { it.posterUrl.isNullOrBlank() }
        // The "with" counts are derived by subtraction. For example, 100 movies with 7 untitled
        // gives conTitulo equal to 93.
        val conTitulo = total - sinTitulo
        val conPortada = total - sinPortada
        val sinCategoryId = roomMovies.count { it.categoryId.isNullOrBlank() }

        Log.e(
            "IXRIVIK_METADATA_DIAG",
            "ROOM RESUMEN | total=$total | conTitulo=$conTitulo | sinTitulo=$sinTitulo | " +
                "conPortada=$conPortada | sinPortada=$sinPortada | sinCategoryId=$sinCategoryId"
        )

        val response = RetrofitClient.getApiService(serverUrl).getVodStreams(username, password)
        // An unsuccessful response or a null body logs the HTTP code and returns. The Room summary
        // above has already been logged, but no per-id comparison is made.
        if (!response.isSuccessful || response.body() == null) {
            Log.e("IXRIVIK_METADATA_DIAG", "API VOD ERROR | http=${response.code()}")
            return
        }

        val apiMovies = response.body().orEmpty()
        Log.e("IXRIVIK_METADATA_DIAG", "API RESUMEN | total=${apiMovies.size}")

        for (streamId in MainActivity.METADATA_DIAG_MOVIE_IDS) {
            // find returns the first match, so if a stream id appears more than once, only its
            // first entry is logged.
            val apiMovie = apiMovies.find { it.streamId == streamId }
            // The repository lookup runs only for ids missing from roomMovies, so a movie outside
            // the passed list can still show up as found in Room.
            val roomMovie = roomMovies.find { it.streamId == streamId }
                ?: catalogRepository.getMovieById(streamId)

            if (apiMovie == null) {
                Log.e("IXRIVIK_METADATA_DIAG", "API | id=$streamId | NO ENCONTRADA")
            } else {
                Log.e(
                    "IXRIVIK_METADATA_DIAG",
                    "API | id=$streamId | name=${apiMovie.name} | title=${apiMovie.title} | " +
                        "icon=${apiMovie.streamIcon} | category=${apiMovie.categoryId} | extension=${apiMovie.containerExtension}"
                )
            }

            if (roomMovie == null) {
                Log.e("IXRIVIK_METADATA_DIAG", "ROOM | id=$streamId | NO ENCONTRADA")
            } else {
                Log.e(
                    "IXRIVIK_METADATA_DIAG",
                    "ROOM | id=$streamId | name=${roomMovie.name} | title=${roomMovie.title} | " +
                        "icon=${roomMovie.streamIcon} | category=${roomMovie.categoryId} | extension=${roomMovie.containerExtension}"
                )
            }
        }
    } catch (e: Exception) {
        // Network errors and repository errors both end the diagnostic here, with nothing logged
        // for the ids that remain.
        Log.e("IXRIVIK_METADATA_DIAG", "Error ejecutando diagnóstico API vs Room", e)
    }
}
