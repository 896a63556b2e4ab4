package com.ixrivik.player

import com.ixrivik.player.models.Movie

/**
 * Le pide todas las películas al repositorio de la base de datos.
 */
suspend fun MainActivity.loadMovieItems(): List<Movie> {
    // Reads only from the local database; no network request is made here.
    return catalogRepository.getAllMovies()
}
