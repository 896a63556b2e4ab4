/*
 * Checks that a channel, a movie and a series sharing id 7 are kept as three separate
 * FavoritesManager entries.
 */
package com.ixrivik.player.favorites

import com.ixrivik.player.freshApp
import com.ixrivik.player.models.Movie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {
    private val favorites = FavoritesManager(freshApp())

    @Test fun keepsChannelsMoviesAndSeriesApart() {
        val channel = Movie(name = "Noticias 24 Horas", streamType = "live", streamId = 7)
        val movie = Movie(name = "La Última Misión", streamType = "movie", streamId = 7)
        val series = Movie(name = "Crónicas del Puerto", streamType = "series", seriesId = 7)

        assertTrue(favorites.addFavorite(channel))
        // Adding the channel again with only a different rating returns false, so a duplicate is
        // not decided by full equality.
        assertFalse(favorites.addFavorite(channel.copy(rating = "9")))
        // toggleFavorite returns true when it adds an item and false when it removes one.
        assertTrue(favorites.toggleFavorite(movie))
        assertTrue(favorites.toggleFavorite(series))
        // Favorites are listed in the order they were added.
        assertEquals(listOf(channel, movie, series), favorites.getFavorites())

        assertFalse(favorites.toggleFavorite(movie))
        assertEquals(listOf("Noticias 24 Horas", "Crónicas del Puerto"), favorites.getFavorites().map { it.displayTitle })

        favorites.clearFavorites()
        assertTrue(favorites.getFavorites().isEmpty())
    }
}
