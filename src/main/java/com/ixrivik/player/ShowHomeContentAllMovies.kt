/*
 * Forwards to the catalog repository's getAllMovies and returns its list as is.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.showHomeContentAllMovies(): List<Movie> =
    catalogRepository.getAllMovies()
