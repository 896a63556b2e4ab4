/*
 * Walks ContentHealthManager through repeated failed checks of one key, then checks
 * ContentHealthPolicy's retry window and recovery.
 */
package com.ixrivik.player.health

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentHealthManagerTest {
    private val manager = ContentHealthManager(RuntimeEnvironment.getApplication())

    @Test fun goesOfflineOnTheThirdFailureAndWaitsBeforeRetrying() = runBlocking {
        // a blank URL fails without touching the network
        val first = manager.checkContent("movie_7", "")
        // After one failure the item is still visible. The third consecutive failure sets it
        // OFFLINE and hides it.
        assertEquals(1, first.consecutiveFailures)
        assertTrue(manager.shouldBeVisible("movie_7"))
        manager.checkContent("movie_7", "")
        val third = manager.checkContent("movie_7", "")
        assertEquals(ContentHealthStatus.OFFLINE, third.status)
        assertFalse(manager.shouldBeVisible("movie_7"))

        // inside the retry window the record comes back unchecked
        assertEquals(third, manager.checkContent("movie_7", ""))
        // The retry window is 30 × 60 × 1000 = 1,800,000 ms after the last check.
        assertEquals(third.lastCheckedAt + 30 * 60 * 1000L, third.retryAfter)
        // canCheck is false one millisecond before retryAfter and true at retryAfter, so that
        // bound is included.
        assertFalse(ContentHealthPolicy.canCheck(third, third.retryAfter - 1))
        assertTrue(ContentHealthPolicy.canCheck(third, third.retryAfter))

        // A successful check resets the failure count to 0 and makes the item visible again.
        val back = ContentHealthPolicy.onCheckSucceeded(third)
        assertEquals(0, back.consecutiveFailures)
        assertTrue(ContentHealthPolicy.shouldBeVisible(back))
    }
}
