package com.ixrivik.player

import com.ixrivik.player.models.Movie

/**
 * Returns all movies from catalogRepository; this function applies no category filtering.
 */
private suspend fun MainActivity.showHomeContentAllMovies(): List<Movie> =
    catalogRepository.getAllMovies()
