/*
 * Checks ContinueWatchingManager's listing rules using movies from the movie helper, each 100,000
 * ms long with a chosen position.
 */
package com.ixrivik.player.continuewatching

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContinueWatchingManagerTest {
    private val manager = ContinueWatchingManager(RuntimeEnvironment.getApplication())

    private fun movie(id: Int, position: Long) = ContinueItem(
        contentKey = ContinueItem.createMovieKey(id), contentType = ContinueItem.TYPE_MOVIE,
        title = "Película $id", streamUrl = "http://stream-host.example/movie/u/p/$id.mp4",
        positionMs = position, durationMs = 100_000L, movieId = id
    )

    @Test fun savesListsNewestFirstDropsWatchedAndClears() {
        manager.saveItem(movie(1, 10_000L))
        // The short sleeps give each save a later time, so the newest-first order is well defined.
        Thread.sleep(5)
        manager.saveItem(movie(2, 20_000L))
        Thread.sleep(5)
        // Movie 3 at 95,000 of 100,000 ms is 95% watched and is left out of the list. Movie 1
        // drops out the same way once it is updated to 99%.
        manager.saveItem(movie(3, 95_000L))

        assertEquals(listOf("MOVIE_2", "MOVIE_1"), manager.getItems().map { it.contentKey })
        // 20,000 of 100,000 ms gives a progressPercent of 20.
        assertEquals(20, manager.getItem("MOVIE_2")!!.progressPercent)

        manager.updateProgress("MOVIE_1", 99_000L, 100_000L)
        assertEquals(listOf("MOVIE_2"), manager.getItems().map { it.contentKey })

        manager.clearAll()
        assertTrue(manager.getItems().isEmpty())
    }
}
