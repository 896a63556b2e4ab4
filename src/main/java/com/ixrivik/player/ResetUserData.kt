/*
 * Clears favorites and then continue-watching progress, while clearPlaybackProgress clears only
 * the progress.
 */
package com.ixrivik.player

internal fun SettingsActivity.clearUserData() {
    favoritesManager.clearFavorites()
    continueWatchingManager.clearAll()
}
