/*
 * Runs one health scan over two movies against the local Xtream test server. It checks that the
 * playable movie is counted online and the refused one offline, both in the scan's result and in
 * the stats read back from local storage. The refused movie's stored record is first given two
 * failed checks, so this scan's failure is its third.
 */
package com.ixrivik.player.health

import com.ixrivik.player.freshApp
import com.ixrivik.player.models.Movie
import com.ixrivik.player.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MovieHealthScannerTest {
    private val context = freshApp()

    @After fun stop() = XtreamStub.stop()

    @Test fun marksPlayableMoviesOnlineAndRefusedOnesOffline() = runBlocking {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
        // Stream 2002 is refused, so only the movie with id 2001 can play.
        XtreamStub.refusedStreams += 2002
        val movies = listOf(
            Movie(name = "La Última Misión", streamId = 2001, containerExtension = "mp4"),
            Movie(name = "Persecución Nocturna", streamId = 2002, containerExtension = "mkv")
        )
        // two failures seen by earlier scans, longer ago than the retry delay; this scan brings the third
        val store = ContentHealthStore(context)
        val earlier = System.currentTimeMillis() - 6 * 60 * 1000L
        store.save(ContentHealthPolicy.onCheckFailed(ContentHealthPolicy.onCheckFailed(store.get("movie_2002"), earlier), earlier))

        val result = MovieHealthScanner(context).scanBatch(movies, XtreamStub.BASE_URL, "ana", "clave")

        assertEquals(1, result.online)
        assertEquals(1, result.offline)
        val stats = MovieHealthScanner(context).getLocalStats(movies)
        assertEquals(1, stats.online)
        assertEquals(1, stats.offline)
        // Only one movie is visible, because the offline movie is hidden.
        assertEquals(1, stats.visible)
    }
}
