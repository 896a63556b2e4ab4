/*
 * Returns whatever loadCategoryNames yields for the given content type, unchanged.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Category

internal suspend fun MainActivity.showCatalogCategorySelectorServerCategories(type: MainActivity.ContentType): List<Category> =
    loadCategoryNames(type)
