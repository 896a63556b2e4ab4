/*
 * Health snapshot for one item. The defaults describe an item never checked, with zero timestamps.
 */
package com.ixrivik.player.health

data class ContentHealthRecord(
    val contentId: String,
    val status: ContentHealthStatus =
        ContentHealthStatus.UNKNOWN,
    val consecutiveFailures: Int =
        0,
    val lastCheckedAt: Long =
        0L,
    val retryAfter: Long =
        0L
)
