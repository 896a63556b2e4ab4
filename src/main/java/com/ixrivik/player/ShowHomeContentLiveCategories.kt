/*
 * Fixes the content type to LIVE and returns loadCategoryNames' result for it.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Category

internal suspend fun MainActivity.showHomeContentLiveCategories(): List<Category> =
    loadCategoryNames(MainActivity.ContentType.LIVE)
