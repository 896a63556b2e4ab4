/*
 * Checks the login screen against the Xtream stub. Blank fields are refused locally, while a wrong
 * password and expired or disabled accounts all get one toast and leave no session. A valid
 * account saves an encrypted session and opens the home screen. The activity is built in a field
 * initializer, which runs before start() launches the stub. Each sign-in fills both fields and
 * clicks the button.
 */
package com.ixrivik.player

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idleUntil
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val context = freshApp()
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val button = login.findViewById<Button>(R.id.btnLogin)

    @Before fun start() = XtreamStub.start()
    @After fun stop() = XtreamStub.stop()

    private fun signIn(username: String, password: String) {
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        button.performClick()
    }

    /**
     * Returns null when the field shows no error.
     */
    private fun error(id: Int) = login.findViewById<TextInputLayout>(id).error?.toString()

    @Test fun emptyFieldsAreRefusedWithTheScreensOwnMessage() {
        signIn("", "clave")
        assertEquals("Ingresa tu usuario", error(R.id.tilUsername))
        // A password of only spaces counts as empty. The username error from the previous attempt
        // must have been cleared.
        signIn("ana", "   ")
        assertNull(error(R.id.tilUsername))
        assertEquals("Ingresa tu contraseña", error(R.id.tilPassword))
        // No request reached the stub, so both refusals happen before any network call.
        assertTrue(XtreamStub.requests.isEmpty())
    }

    @Test fun aWrongPasswordAnExpiredAndADisabledAccountAreRefused() {
        XtreamStub.addAccount("ana", "clave")
        XtreamStub.addAccount("eva", "clave", status = "Expired")
        XtreamStub.addAccount("leo", "clave", status = "Disabled")
        for ((index, username) in listOf("ana", "eva", "leo").withIndex()) {
            // The first account gets a wrong password. The other two get the right one, but their
            // status is Expired or Disabled.
            signIn(username, if (username == "ana") "otra" else "clave")
            // The button is enabled again once the answer has been handled, which marks the
            // attempt as finished.
            idleUntil("the answer for $username") { button.isEnabled }
            // Each attempt adds exactly one toast: after the third account the count is 3.
            assertEquals(index + 1, ShadowToast.shownToastCount())
            // All three refusals share this message. The username is passed as the failure label
            // to show which case failed.
            assertEquals(username, "La cuenta ya no está activa. Inicia sesión nuevamente.", ShadowToast.getTextOfLatestToast())
            assertNull(SessionManager(context).getSession())
            assertNull(shadowOf(login).nextStartedActivity)
        }
    }

    @Test fun aGoodAccountIsSavedEncryptedAndHomeOpens() {
        XtreamStub.addAccount("ana", "clave")
        signIn("ana", "clave")
        var home: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in home when it first appears.
        idleUntil("the home screen") { shadowOf(login).nextStartedActivity?.also { home = it } != null }
        assertEquals(MainActivity::class.java.name, home!!.component!!.className)
        assertEquals("ana", home!!.getStringExtra("USERNAME"))
        assertEquals("clave", home!!.getStringExtra("PASSWORD"))
        assertTrue(login.isFinishing)
        val session = SessionManager(context).getSession()!!
        assertEquals("ana" to "clave", session.username to session.password)
        assertEquals("Active", session.status)
        val stored = context.getSharedPreferences("ixrivik_secure_session", 0).all.values.joinToString()
        // No raw stored value may contain the plain password. The stored text itself is the
        // failure message.
        assertFalse(stored, stored.contains("clave"))
    }
}
