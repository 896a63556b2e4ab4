/*
 * Internal extension returning getCachedStreams' stream list for a content type.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.refreshedStreamsContent(
    type: MainActivity.ContentType
): List<Movie> = getCachedStreams(type)
