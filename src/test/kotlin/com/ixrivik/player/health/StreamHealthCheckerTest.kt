/*
 * Exercises the single stream probe and the per-key health manager against an HTTP server that
 * answers for one host. The probe on its own reports a status, an HTTP code and a reason. The
 * manager keeps a record for each key, such as movie_9. A stream that starts failing is therefore
 * still reported online for two failures, and offline and hidden from the third.
 */
package com.ixrivik.player.health

import com.ixrivik.player.stubs.StubHttp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamHealthCheckerTest {
    private val manager = ContentHealthManager(RuntimeEnvironment.getApplication())

    // movie 1 of user u (password p) plays; any other id is missing, any other password refused
    @Before fun serveStreams() = StubHttp.serve(HOST, object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when {
            // This branch is checked first, so any path without the u/p credentials gets 401
            // before its id is looked at.
            !request.path!!.startsWith("/movie/u/p/") -> MockResponse().setResponseCode(401)
            // A 206 carrying one byte, with a Content-Range of 0-0 out of 4096, answers as a
            // server would for the first byte of a larger file.
            request.path == "/movie/u/p/1.mp4" -> MockResponse().setResponseCode(206)
                .setHeader("Content-Type", "video/mp4").setHeader("Content-Range", "bytes 0-0/4096").setBody("\u0000")
            else -> MockResponse().setResponseCode(404)
        }
    })

    @After fun stopStreams() = StubHttp.stop(HOST)

    @Test fun aPlayableStreamIsOnline() = runBlocking {
        val result = StreamHealthChecker.check("http://$HOST/movie/u/p/1.mp4")
        assertEquals(ContentHealthStatus.ONLINE, result.status)
        assertEquals(206, result.httpCode)
        assertEquals(ContentHealthStatus.ONLINE, manager.checkContent("movie_1", "http://$HOST/movie/u/p/1.mp4").status)
        assertTrue(manager.shouldBeVisible("movie_1"))
    }

    @Test fun refusedOrMissingStreamsFailAndGoOfflineOnTheThirdFailure() = runBlocking {
        // Path u/x fails the credentials branch and gets 401. Path u/p/9 passes that branch but is
        // not id 1, so it gets 404. In both cases the status code shows up in the reason text.
        assertEquals("Respuesta HTTP 401", StreamHealthChecker.check("http://$HOST/movie/u/x/1.mp4").reason)
        assertEquals("Respuesta HTTP 404", StreamHealthChecker.check("http://$HOST/movie/u/p/9.mp4").reason)
        // Nothing is expected to listen on port 9 of the loopback address, so no response arrives
        // and httpCode stays null.
        val closed = StreamHealthChecker.check("http://127.0.0.1:9/movie/u/p/1.mp4")
        assertEquals(ContentHealthStatus.OFFLINE, closed.status)
        assertNull(closed.httpCode)

        // an online movie whose stream goes missing stays visible for two failures
        manager.checkContent("movie_9", "http://$HOST/movie/u/p/1.mp4")
        repeat(2) { assertEquals(ContentHealthStatus.ONLINE, manager.checkContent("movie_9", "http://$HOST/movie/u/p/9.mp4").status) }
        val third = manager.checkContent("movie_9", "http://$HOST/movie/u/p/9.mp4")
        assertEquals(ContentHealthStatus.OFFLINE, third.status)
        // The count covers the three failing checks made after the playable one.
        assertEquals(3, third.consecutiveFailures)
        assertFalse(manager.shouldBeVisible("movie_9"))
    }

    private companion object {
        const val HOST = "stream-host.example"
    }
}
