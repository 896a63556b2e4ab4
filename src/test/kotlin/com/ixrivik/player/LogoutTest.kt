/*
 * Checks logout from the home side menu and from the account screen reached through settings. Each
 * path must clear the saved session, start the login screen as a new task that clears the old one,
 * and finish the current activity. start() seeds the stub account and a saved session before
 * building MainActivity, so there is a session to clear.
 */
package com.ixrivik.player

import android.app.Activity
import android.content.Intent
import android.view.View
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val context = freshApp()
    private val sessions = SessionManager(context)
    private lateinit var home: MainActivity

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
        sessions.saveSession("ana", "clave", "Active", null)
        val intent = Intent(context, MainActivity::class.java).putExtra("USERNAME", "ana").putExtra("PASSWORD", "clave")
        home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @After fun stop() = XtreamStub.stop()

    /**
     * Clicks the view, runs the main looper, then returns the next started intent, or null if none
     * was started.
     */
    private fun Activity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun Activity.logsOut() {
        // The double-bang throws if no login screen was started.
        val login = click(R.id.btnLogout)!!
        assertNull(sessions.getSession())
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // This is an exact match, so any flag beyond NEW_TASK and CLEAR_TASK fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(isFinishing)
    }

    @Test fun fromTheHomeSideMenu() = home.logsOut()

    @Test fun fromSettings() {
        val intent = home.click(R.id.btnSettings)!!
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // Settings is built from the very intent that home started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The account button's intent is not checked. Logout is then expected from within the
        // settings activity.
        settings.click(R.id.btnAccount)
        settings.logsOut()
    }
}
