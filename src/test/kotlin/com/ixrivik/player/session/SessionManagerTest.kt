/*
 * Checks that a session saved by one SessionManager is read back by a new instance. The preference
 * file must hold neither the user nor the password in plain text, and clearing the session ends
 * it. The expiry is read as Unix seconds against a millisecond clock.
 */
package com.ixrivik.player.session

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.ixrivik.player.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * This runs before each test, so every SessionManager made in a test is built after the
     * keystore stub is installed.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun keepsASessionEncryptedAndEndsIt() {
        val sessions = SessionManager(context)
        sessions.saveSession("maria", "s3creta", "Active", "1900000000")

        assertEquals(SessionManager.SavedSession("maria", "s3creta", "Active", "1900000000"), SessionManager(context).getSession())
        // Joins every raw value in the preference file into one string so it can be searched.
        val stored = context.getSharedPreferences("ixrivik_secure_session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("maria"))
        assertFalse(stored.contains("s3creta"))

        sessions.clearSession()
        assertFalse(sessions.hasActiveSession())
        assertNull(sessions.getSession())
    }

    @Test fun expiryIsReadAsUnixSeconds() {
        val sessions = SessionManager(context)
        // 1_800_000_000_000 ms is 1_800_000_000 s, so 1700000000 lies before now and 1900000000
        // lies after it.
        val now = 1_800_000_000_000L
        fun expiredWith(exp: String?): Boolean {
            sessions.saveSession("u", "p", "Active", exp)
            return sessions.isSessionExpired(now)
        }
        assertTrue(expiredWith("1700000000"))
        assertFalse(expiredWith("1900000000"))
        // Zero and a value that is not a number both count as not expired.
        assertFalse(expiredWith("0"))
        assertFalse(expiredWith("nunca"))
    }
}
