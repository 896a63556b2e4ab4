/*
 * Internal extension exposing MainActivity's cached stream list for a content type.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.categorizedStreamsContent(
    type: MainActivity.ContentType
): List<Movie> = getCachedStreams(type)
