package com.ixrivik.player

import com.ixrivik.player.models.Category

/**
 * Obtiene las categorías de series del servidor.
 */
suspend fun SeriesActivity.fetchServerCategories(): List<Category> {
    // Delegates to loadServerSeriesCategories, so only series categories are fetched here.
    return loadServerSeriesCategories()
}
