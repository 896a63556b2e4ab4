/*
 * Validates a saved session against the local Xtream test server and checks which result each
 * account state maps to. The states are active, expired, disabled, wrong password, no saved
 * session, a failing server and an unreachable server. Each validate call first saves a fresh
 * session, so every step starts from the same stored state apart from the password.
 */
package com.ixrivik.player.session

import com.ixrivik.player.freshApp
import com.ixrivik.player.session.SessionGuardian.ValidationResult
import com.ixrivik.player.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionGuardianTest {
    private val context = freshApp()
    private val sessions = SessionManager(context)

    @Before fun start() = XtreamStub.start()
    @After fun stop() = XtreamStub.stop()

    private fun validate(password: String = "clave"): ValidationResult = runBlocking {
        // The session is saved with status Unknown and no expiry, so the status and expiry read
        // back after a Valid result must come from the server's answer.
        sessions.saveSession("ana", password, "Unknown", null)
        SessionGuardian(context, XtreamStub.BASE_URL).validateSession()
    }

    @Test fun anActiveAccountIsValidAndItsStatusKept() {
        XtreamStub.addAccount("ana", "clave", expDate = "4102444800")
        assertEquals(ValidationResult.Valid("Active", "4102444800"), validate())
        assertEquals("Active", sessions.getSession()!!.status)
        assertEquals("4102444800", sessions.getSession()!!.expirationDate)
    }

    @Test fun expiredDisabledAndWrongAccountsAreTold() {
        XtreamStub.addAccount("ana", "clave", status = "Expired")
        assertEquals(ValidationResult.Expired, validate())
        // Here only the expiry is set; an expiry the guardian reads as past is enough for Expired.
        XtreamStub.addAccount("ana", "clave", expDate = "1600000000")
        assertEquals(ValidationResult.Expired, validate())
        XtreamStub.addAccount("ana", "clave", status = "Disabled")
        assertEquals(ValidationResult.Disabled("Disabled"), validate())
        assertEquals(ValidationResult.InvalidCredentials, validate(password = "otra"))
        assertEquals(ValidationResult.NoSavedSession, runBlocking {
            sessions.clearSession()
            SessionGuardian(context, XtreamStub.BASE_URL).validateSession()
        })
    }

    @Test fun aFailingOrUnreachableServerIsNotTakenForABadAccount() {
        XtreamStub.addAccount("ana", "clave")
        // This is checked by type only, so whatever ServerError holds is not pinned down.
        XtreamStub.failing = true
        assertTrue(validate() is ValidationResult.ServerError)
        // With the server stopped, the connection fails outright, and this must come back as
        // NoInternet rather than as a server error.
        XtreamStub.stop()
        assertEquals(ValidationResult.NoInternet, validate())
    }
}
