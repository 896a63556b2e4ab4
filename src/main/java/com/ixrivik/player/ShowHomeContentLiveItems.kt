/*
 * Makes the same getAllLive repository call as showHomeContentAllLive and returns its list
 * unchanged.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.showHomeContentLiveItems(): List<Movie> =
    catalogRepository.getAllLive()
