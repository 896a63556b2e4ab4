/*
 * Keeps the continue-watching list as one JSON array in private SharedPreferences, which is read
 * and rewritten whole on every change. getItems decodes it, drops entries with a blank key or
 * stream URL and sorts the rest newest first. The other read and write methods go through
 * getItems. saveItem replaces any entry with the same key, clamps negative times, restamps
 * updatedAt, drops nearly finished items and keeps the 30 newest.
 */
package com.ixrivik.player.continuewatching

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.max

class ContinueWatchingManager(context: Context) {

    companion object {
        private const val PREFERENCES_NAME = "ixrivik_continue_watching"
        private const val KEY_CONTINUE_ITEMS = "continue_items"

        /**
         * Applied after sorting newest first, so the oldest entries are the ones cut.
         */
        private const val MAX_ITEMS = 30
        /**
         * A fraction, not a percent: 57,000 ms watched of 60,000 ms gives 0.95, so the item is
         * removed.
         */
        private const val COMPLETED_PERCENTAGE = 0.95
    }

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )

    private val gson = Gson()

    fun getItems(): List<ContinueItem> {
        val json = preferences.getString(KEY_CONTINUE_ITEMS, null) ?: return emptyList()

        return try {
            // The TypeToken keeps the generic List<ContinueItem> type, so Gson builds ContinueItem
            // objects.
            val type = object : TypeToken<List<ContinueItem>>() {}.type
            val savedItems: List<ContinueItem> = gson.fromJson(json, type) ?: emptyList()

            savedItems
                .filter { it.contentKey.isNotBlank() && it.streamUrl.isNotBlank() }
                .sortedByDescending { it.updatedAt }
        } catch (_: Exception) {
            // Unreadable JSON reads as an empty list, and the next save then overwrites it with
            // only the new item.
            emptyList()
        }
    }

    fun getItem(contentKey: String): ContinueItem? {
        return getItems().firstOrNull { it.contentKey == contentKey }
    }

    fun saveItem(item: ContinueItem) {
        if (item.contentKey.isBlank() || item.streamUrl.isBlank()) return

        val currentItems = getItems().toMutableList()

        /*
         * Regla anti-duplicados:
         * - Película: MOVIE_ID
         * - Serie: SERIES_ID
         * - Si se guarda otro episodio, reemplaza el mismo SERIES_ID.
         */
        currentItems.removeAll { existingItem ->
            existingItem.contentKey == item.contentKey
        }

        val normalizedItem = item.copy(
            positionMs = max(0L, item.positionMs),
            durationMs = max(0L, item.durationMs),
            updatedAt = System.currentTimeMillis()
        )

        /*
         * Si ya vio casi todo el contenido, no lo mostramos en continuar viendo.
         * También se borra del historial anterior.
         */
        if (shouldRemoveAsCompleted(normalizedItem)) {
            // Writing the list without the item also erases its earlier entry.
            saveItems(currentItems)
            return
        }

        currentItems.add(normalizedItem)

        val orderedItems = currentItems
            .sortedByDescending { it.updatedAt }
            .take(MAX_ITEMS)

        saveItems(orderedItems)
    }

    fun updateProgress(contentKey: String, positionMs: Long, durationMs: Long) {
        // Only known keys are updated. A call with an unknown key does nothing.
        val existingItem = getItem(contentKey) ?: return

        saveItem(
            existingItem.copy(
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    fun removeItem(contentKey: String): Boolean {
        val currentItems = getItems().toMutableList()
        val removed = currentItems.removeAll { it.contentKey == contentKey }

        if (removed) {
            saveItems(currentItems)
        }

        return removed
    }

    fun removeMovie(movieId: Int): Boolean {
        return removeItem(ContinueItem.createMovieKey(movieId))
    }

    fun removeEpisode(seriesId: Int, episodeId: Int): Boolean {
        // The key ignores episodeId, so this removes the whole series entry.
        return removeItem(ContinueItem.createEpisodeKey(seriesId, episodeId))
    }

    fun hasItem(contentKey: String): Boolean {
        return getItem(contentKey) != null
    }

    fun clearAll() {
        preferences.edit()
            .remove(KEY_CONTINUE_ITEMS)
            .apply()
    }

    private fun shouldRemoveAsCompleted(item: ContinueItem): Boolean {
        // An unknown length of zero or less never counts as completed.
        if (item.durationMs <= 0L) return false

        val watchedPercentage = item.positionMs.toDouble() / item.durationMs.toDouble()
        return watchedPercentage >= COMPLETED_PERCENTAGE
    }

    private fun saveItems(items: List<ContinueItem>) {
        val json = gson.toJson(items)

        preferences.edit()
            .putString(KEY_CONTINUE_ITEMS, json)
            .apply()
    }
}
