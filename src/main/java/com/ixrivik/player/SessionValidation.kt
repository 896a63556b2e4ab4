/*
 * Exposes the activity's sessionGuardian check, returning its validation result unchanged.
 */
package com.ixrivik.player

import com.ixrivik.player.session.SessionGuardian

suspend fun MainActivity.validateSessionResult(): SessionGuardian.ValidationResult {
    return sessionGuardian.validateSession()
}
