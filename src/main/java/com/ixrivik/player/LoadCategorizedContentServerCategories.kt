package com.ixrivik.player

import com.ixrivik.player.models.Category

/**
 * Delegates to loadCategoryNames.
 */
internal suspend fun MainActivity.loadCategorizedContentServerCategories(type: MainActivity.ContentType): List<Category> =
    loadCategoryNames(type)
