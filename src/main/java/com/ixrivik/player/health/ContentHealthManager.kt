/*
 * Runs one stream check for a content item and records the outcome. It loads the stored record,
 * asks ContentHealthPolicy whether a check may run now, probes the stream with
 * StreamHealthChecker, and folds the result into the record through the policy. It then saves the
 * record to ContentHealthStore, which is the state shared by every call here.
 */
package com.ixrivik.player.health

import android.content.Context
import android.util.Log

class ContentHealthManager(
    context: Context
) {
    private val store = ContentHealthStore(context)

    suspend fun checkContent(
        contentId: String,
        streamUrl: String
    ): ContentHealthRecord {
        val current = store.get(contentId)

        // A skipped check returns the stored record unchanged and saves nothing, for example
        // OFFLINE before retryAfter, or any CHECKING record.
        if (!ContentHealthPolicy.canCheck(current)) {
            Log.d(
                TAG,
                "Check omitido | contentId=$contentId | status=${current.status} | failures=${current.consecutiveFailures} | retryAfter=${current.retryAfter}"
            )

            return current
        }

        val checking = current.copy(
            status = ContentHealthStatus.CHECKING
        )

        var record = current

        val result = StreamHealthChecker.check(streamUrl)

        when (result.status) {
            ContentHealthStatus.ONLINE -> {
                record = ContentHealthPolicy.onCheckSucceeded(record)
            }

            ContentHealthStatus.OFFLINE -> {
                record = ContentHealthPolicy.onCheckFailed(record)
            }

            // An inconclusive result leaves the failure count and status untouched. The record is
            // still saved and logged below.
            ContentHealthStatus.UNKNOWN,
            ContentHealthStatus.CHECKING -> {
                // Se mantiene el estado actual.
            }
        }

        // Every result that reaches this point is persisted, including ones that left the record
        // as it was.
        store.save(record)

        Log.d(
            TAG,
            "Resultado | contentId=$contentId | streamStatus=${result.status} | recordStatus=${record.status} | failures=${record.consecutiveFailures} | visible=${ContentHealthPolicy.shouldBeVisible(record)} | reason=${result.reason}"
        )

        return record
    }

    fun getRecord(contentId: String): ContentHealthRecord {
        return store.get(contentId)
    }

    fun shouldBeVisible(
        contentId: String
    ): Boolean {
        return ContentHealthPolicy.shouldBeVisible(
            store.get(contentId)
        )
    }

    fun clear(contentId: String) {
        store.clear(contentId)
    }

    companion object {
        private const val TAG = "IXRIVIK_HEALTH_MANAGER"
    }
}
