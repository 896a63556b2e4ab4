/*
 * Combines the repository's catalog counts with the visible-movie figure that the health scanner
 * computes from every movie in the catalog.
 */
package com.ixrivik.player

internal suspend fun SettingsActivity.loadCatalogDisplayInfo(): SettingsActivity.CatalogDisplayInfo {
    val counts = catalogRepository.getCatalogCounts()
    val movies = catalogRepository.getAllMovies()
    val localStats = movieHealthScanner.getLocalStats(movies)
    return SettingsActivity.CatalogDisplayInfo(
        counts = counts,
        visibleMovies = localStats.visible
    )
}
