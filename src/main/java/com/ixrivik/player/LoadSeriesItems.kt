package com.ixrivik.player

import com.ixrivik.player.models.Movie

/**
 * Le pide todas las series al repositorio de la base de datos.
 */
suspend fun MainActivity.loadSeriesItems(): List<Movie> {
    // Series come back as Movie items, read from the local database.
    return catalogRepository.getAllSeries()
}
