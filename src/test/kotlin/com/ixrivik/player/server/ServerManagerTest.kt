/*
 * Checks that ServerManager answers with its configured server and ignores a saved working server
 * that is not on its list. When the saved server is on the list, it is the only one given for
 * failover.
 */
package com.ixrivik.player.server

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun fresh() = ServerManager.resetActiveServer()

    @Test fun choosesAConfiguredServerAndRefusesOthers() {
        assertEquals("http://stream-host.example/", ServerManager.getServer(context))

        ServerManager.setWorkingServer(context, "http://otro-host.example")
        // Clearing the active choice makes the next getServer call pick again, using the newly
        // saved working server.
        ServerManager.resetActiveServer()
        assertEquals("http://stream-host.example/", ServerManager.getServer(context))

        // The address is saved without a trailing slash, yet it still matches the configured
        // server, which is returned with one.
        ServerManager.setWorkingServer(context, "http://stream-host.example")
        ServerManager.resetActiveServer()
        assertEquals("http://stream-host.example/", ServerManager.getServer(context))
        assertEquals(listOf("http://stream-host.example/"), ServerManager.getFailoverOrder(context))
    }
}
