package com.ixrivik.player

import com.ixrivik.player.models.Movie

/**
 * Carga todas las series desde el repositorio del catálogo.
 */
suspend fun SeriesActivity.loadAllSeries(): List<Movie> {
    // Returns whatever the catalog repository holds for series, with no filtering here.
    return catalogRepository.getAllSeries()
}
