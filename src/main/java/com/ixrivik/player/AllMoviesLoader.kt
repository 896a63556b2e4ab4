/*
 * Returns the list the activity's catalog repository gives from getAllMovies, unchanged.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal class AllMoviesLoader(private val activity: MoviesActivity) {
    suspend fun load(): List<Movie> {
        return activity.catalogRepository.getAllMovies()
    }
}
