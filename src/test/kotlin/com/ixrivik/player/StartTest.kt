/*
 * Checks where SplashActivity sends the user in each saved-session case. startApp builds the
 * splash, advances the looper and waits for the intent it starts, requiring the splash to be
 * finishing. opensHomeAs checks that this intent targets MainActivity with the saved credentials.
 * homeFrom starts MainActivity from that intent and lets its own session check run, then requires
 * that it neither finishes nor starts another screen. Each test seeds a session through
 * SessionManager and, where needed, an account on XtreamStub before calling startApp.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.idleUntil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * freshApp resets the singletons before sessions is built on the same context.
     */
    private val context = freshApp()
    private val sessions = SessionManager(context)

    @Before fun start() = XtreamStub.start()
    @After fun stop() = XtreamStub.stop()

    /** Starts the splash as the launcher does, lets its 1.2 s pass and gives the screen it opens. */
    private fun startApp(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
        var next: Intent? = null
        // The lambda captures the started intent on the check that succeeds, so next is set once
        // the wait ends.
        idleUntil("the splash's next screen") { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        assertTrue(splash.isFinishing)
        return next!!
    }

    private fun Intent.opensHomeAs(username: String, password: String) {
        assertEquals(MainActivity::class.java.name, component!!.className)
        assertEquals(username, getStringExtra("USERNAME"))
        assertEquals(password, getStringExtra("PASSWORD"))
    }

    /** The home screen from the splash's intent, after its own session check has had its answer. */
    private fun homeFrom(intent: Intent): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // 40 rounds of idling plus a 25 ms sleep give about 1,000 ms for background work to post
        // its result to the main thread.
        repeat(40) { idle(); Thread.sleep(25) }
        assertFalse(home.isFinishing)
        assertNull(shadowOf(home).nextStartedActivity)
        return home
    }

    @Test fun withNoSavedSessionTheSplashOpensLogin() {
        assertEquals(LoginActivity::class.java.name, startApp().component!!.className)
        // With no saved session, the splash opens login without contacting any server.
        assertTrue(XtreamStub.requests.isEmpty())
    }

    @Test fun aSessionTheServerAcceptsOpensHomeAndTheServerIsRemembered() {
        XtreamStub.addAccount("ana", "clave")
        sessions.saveSession("ana", "clave", "Active", null)
        val intent = startApp()
        intent.opensHomeAs("ana", "clave")
        // After a successful check, the base URL is stored as last_working_server in
        // ixrivik_server_preferences.
        assertEquals(XtreamStub.BASE_URL, context.getSharedPreferences("ixrivik_server_preferences", 0).getString("last_working_server", null))
        val home = homeFrom(intent)
        assertEquals("ana", home.findViewById<TextView>(R.id.tvHomeUsername).text.toString())
        // With a null expiry saved, the home screen shows "Cuenta activa".
        assertEquals("Cuenta activa", home.findViewById<TextView>(R.id.tvExpiration).text.toString())
    }

    @Test fun anExpiredDisabledOrChangedAccountClearsTheSessionAndOpensLogin() {
        // Each case re-adds ana on the stub with the given status or password while the session
        // keeps "clave", so a changed password also leads to login. The status is passed as the
        // assertion message to name the failing case.
        for ((status, password) in listOf("Expired" to "clave", "Disabled" to "clave", "Active" to "cambiada")) {
            XtreamStub.addAccount("ana", password, status)
            sessions.saveSession("ana", "clave", "Active", null)
            assertEquals(status, LoginActivity::class.java.name, startApp().component!!.className)
            assertNull(status, sessions.getSession())
        }
    }

    @Test fun whenNoServerAnswersTheSessionIsKeptAndHomeOpensOnTheLocalCatalogue() {
        // With the stub stopped, no server answers. The splash still opens home, and the saved
        // password is kept.
        XtreamStub.stop()
        sessions.saveSession("ana", "clave", "Active", null)
        startApp().also { it.opensHomeAs("ana", "clave") }.let(::homeFrom)
        assertEquals("clave", sessions.getSession()!!.password)
    }
}
