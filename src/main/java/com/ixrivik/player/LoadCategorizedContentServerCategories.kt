package com.ixrivik.player

import com.ixrivik.player.models.Category

/**
 * Delegates to loadCategoryNames; being private, it is visible only inside this file.
 */
private suspend fun MainActivity.loadCategorizedContentServerCategories(type: MainActivity.ContentType): List<Category> =
    loadCategoryNames(type)
