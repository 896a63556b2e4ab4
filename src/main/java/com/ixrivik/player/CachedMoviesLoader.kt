/*
 * Forwards to the activity repository's getAllMovies and returns that list untouched.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal class CachedMoviesLoader(private val activity: MoviesActivity) {
    suspend fun load(): List<Movie> {
        return activity.catalogRepository.getAllMovies()
    }
}
