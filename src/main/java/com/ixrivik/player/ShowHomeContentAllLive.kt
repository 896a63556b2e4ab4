/*
 * Forwards to the catalog repository's getAllLive and returns its list as is.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.showHomeContentAllLive(): List<Movie> =
    catalogRepository.getAllLive()
