/*
 * Sorts movies into valid, missing and broken-looking posterUrl groups as rated by
 * PosterUrlValidator, split by whether a title or name is present, and logs the counts at error
 * level under one tag. Up to ten broken-looking entries are logged with id, title, URL and reason.
 * Any exception inside is caught and logged, so the call does not throw.
 */
package com.ixrivik.player

import android.util.Log
import com.ixrivik.player.models.Movie
import com.ixrivik.player.utils.PosterUrlValidator

suspend fun runMoviePosterDiagnostic(movies: List<Movie>) {
    try {
        var validWithTitle = 0
        var validWithoutTitle = 0
        var missingWithTitle = 0
        var missingWithoutTitle = 0
        var brokenWithTitle = 0
        var brokenWithoutTitle = 0
        val brokenExamples = mutableListOf<String>()

        for (movie in movies) {
            val result = PosterUrlValidator.validate(movie.posterUrl)
            // A movie counts as titled if either title or name is non-blank.
            val hasTitle = movie.title.isNullOrBlank().not() || movie.name.isNullOrBlank().not()

            when (result.status) {
                PosterUrlValidator.Status.VALID -> {
                    if (hasTitle) validWithTitle++ else validWithoutTitle++
                }
                PosterUrlValidator.Status.MISSING -> {
                    if (hasTitle) missingWithTitle++ else missingWithoutTitle++
                }
                PosterUrlValidator.Status.BROKEN_LOOKING -> {
                    if (hasTitle) brokenWithTitle++ else brokenWithoutTitle++

                    if (brokenExamples.size < 10) {
                        brokenExamples += "id=${movie.streamId} | title=${movie.displayTitle} | url=${movie.posterUrl} | reason=${result.reason}"
                    }
                }
            }
        }

        Log.e(
            "IXRIVIK_POSTER_DIAG",
            "RESUMEN | total=${movies.size} | valid=${validWithTitle + validWithoutTitle} | missing=${missingWithTitle + missingWithoutTitle} | brokenLooking=${brokenWithTitle + brokenWithoutTitle}"
        )

        // Only the untitled counts are logged; titled counts equal the totals above minus these.
        Log.e(
            "IXRIVIK_POSTER_DIAG",
            "SIN TITULO | valid=$validWithoutTitle | missing=$missingWithoutTitle | brokenLooking=$brokenWithoutTitle"
        )

        brokenExamples.forEachIndexed { index, example ->
            Log.e("IXRIVIK_POSTER_DIAG", "BROKEN EJEMPLO ${index + 1} | $example")
        }
    } catch (e: Exception) {
        Log.e("IXRIVIK_POSTER_DIAG", "Error ejecutando diagnóstico de portadas", e)
    }
}
