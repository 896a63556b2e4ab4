/*
 * Clears continue-watching progress through its manager and leaves favorites untouched.
 */
package com.ixrivik.player

internal fun SettingsActivity.clearPlaybackProgress() {
    continueWatchingManager.clearAll()
}
