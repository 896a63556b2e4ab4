/*
 * Internal extension returning loadCategoryNames' category list for a content type.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Category

internal suspend fun MainActivity.refreshedCategoriesContent(
    type: MainActivity.ContentType
): List<Category> = loadCategoryNames(type)
