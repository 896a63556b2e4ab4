/*
 * Forwards to the catalog repository's getAllSeries; series items come back as Movie objects.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

internal suspend fun MainActivity.showHomeContentAllSeries(): List<Movie> =
    catalogRepository.getAllSeries()
