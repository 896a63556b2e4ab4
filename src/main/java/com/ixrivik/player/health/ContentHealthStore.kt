/*
 * Persists health records in private SharedPreferences as four keys per item, all under a prefix
 * derived from the content id. get rebuilds a record and falls back to defaults for any missing
 * key. save writes all four fields in one edit, and clear removes them so the next get yields a
 * fresh UNKNOWN record with zero counts.
 */
package com.ixrivik.player.health

import android.content.Context
import android.content.SharedPreferences

class ContentHealthStore(
    context: Context
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    fun get(
        contentId: String
    ): ContentHealthRecord {

        val prefix = keyPrefix(contentId)

        val statusName = preferences.getString(
            "${prefix}_status",
            ContentHealthStatus.UNKNOWN.name
        ) ?: ContentHealthStatus.UNKNOWN.name

        // A stored name that matches no enum constant falls back to UNKNOWN instead of throwing.
        val status = try {
            ContentHealthStatus.valueOf(statusName)
        } catch (_: Exception) {
            ContentHealthStatus.UNKNOWN
        }

        // The id itself is not stored, so the returned record carries the caller's contentId.
        return ContentHealthRecord(
            contentId = contentId,
            status = status,
            consecutiveFailures =
                preferences.getInt(
                    "${prefix}_failures",
                    0
                ),
            lastCheckedAt =
                preferences.getLong(
                    "${prefix}_last_checked",
                    0L
                ),
            retryAfter =
                preferences.getLong(
                    "${prefix}_retry_after",
                    0L
                )
        )
    }

    fun save(
        record: ContentHealthRecord
    ) {

        val prefix = keyPrefix(record.contentId)

        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // get right after save already sees the new values.
        preferences.edit()
            .putString(
                "${prefix}_status",
                record.status.name
            )
            .putInt(
                "${prefix}_failures",
                record.consecutiveFailures
            )
            .putLong(
                "${prefix}_last_checked",
                record.lastCheckedAt
            )
            .putLong(
                "${prefix}_retry_after",
                record.retryAfter
            )
            .apply()
    }

    fun clear(contentId: String) {

        val prefix = keyPrefix(contentId)

        preferences.edit()
            .remove("${prefix}_status")
            .remove("${prefix}_failures")
            .remove("${prefix}_last_checked")
            .remove("${prefix}_retry_after")
            .apply()
    }

    private fun keyPrefix(contentId: String): String {
        // Keys depend only on contentId.hashCode(), so ids with equal hash codes read and write
        // the same four entries.
        return "content_${contentId.hashCode()}"
    }

    companion object {
        private const val PREFS_NAME =
            "ixrivik_content_health"
    }
}
