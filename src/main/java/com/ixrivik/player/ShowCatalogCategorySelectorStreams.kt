/*
 * Returns getCachedStreams' list for the given content type, with no extra filtering.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.showCatalogCategorySelectorStreams(type: MainActivity.ContentType): List<Movie> =
    getCachedStreams(type)
