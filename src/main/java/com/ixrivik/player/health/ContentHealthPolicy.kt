/*
 * Pure transition rules over ContentHealthRecord that never touch storage. Callers pass a record
 * and get back an updated copy or a yes/no answer.
 */
package com.ixrivik.player.health

object ContentHealthPolicy {

    private const val MAX_CONSECUTIVE_FAILURES = 3

    private const val OFFLINE_RETRY_DELAY_MS =
        30 * 60 * 1000L

    fun onCheckSucceeded(
        record: ContentHealthRecord,
        checkedAt: Long = System.currentTimeMillis()
    ): ContentHealthRecord {

        return record.copy(
            status = ContentHealthStatus.ONLINE,
            consecutiveFailures = 0,
            lastCheckedAt = checkedAt,
            retryAfter = 0L
        )
    }

    fun onCheckFailed(
        record: ContentHealthRecord,
        checkedAt: Long = System.currentTimeMillis()
    ): ContentHealthRecord {

        val nextFailures =
            record.consecutiveFailures + 1

        // Offline is reached only on the third consecutive failure. Counts going 0→1 and 1→2 keep
        // the status, and 2→3 marks the item OFFLINE.
        val shouldMarkOffline =
            nextFailures >= MAX_CONSECUTIVE_FAILURES

        return record.copy(
            status = if (shouldMarkOffline) {
                ContentHealthStatus.OFFLINE
            } else {
                // Below the threshold the previous status is kept, so an ONLINE item stays ONLINE
                // and visible.
                record.status
            },
            consecutiveFailures = nextFailures,
            lastCheckedAt = checkedAt,
            retryAfter = if (shouldMarkOffline) {
                // For example, checkedAt 1,000,000 gives retryAfter 2,800,000, because 30·60·1000
                // is 1,800,000 ms.
                checkedAt + OFFLINE_RETRY_DELAY_MS
            } else {
                0L
            }
        )
    }

    fun canCheck(
        record: ContentHealthRecord,
        now: Long = System.currentTimeMillis()
    ): Boolean {

        return when (record.status) {

            ContentHealthStatus.OFFLINE -> {
                // Once the delay passes, another failure raises the count to 4. That is still at
                // least 3, so the item goes OFFLINE again with a fresh delay.
                now >= record.retryAfter
            }

            ContentHealthStatus.CHECKING -> {
                // A stored CHECKING record blocks every check until it changes or is cleared.
                false
            }

            ContentHealthStatus.UNKNOWN,
            ContentHealthStatus.ONLINE -> {
                true
            }
        }
    }

    fun shouldBeVisible(
        record: ContentHealthRecord
    ): Boolean {

        return record.status !=
            ContentHealthStatus.OFFLINE
    }
}
