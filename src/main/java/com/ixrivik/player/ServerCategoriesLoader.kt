/*
 * Delegates to the activity's loadServerMovieCategories and returns its category list unchanged.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Category

internal class ServerCategoriesLoader(private val activity: MoviesActivity) {
    suspend fun load(): List<Category> {
        return activity.loadServerMovieCategories()
    }
}
