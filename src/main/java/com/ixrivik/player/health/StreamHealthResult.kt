/*
 * Outcome of one stream check. isAvailable is true only for ONLINE, and checkedAt records when the
 * result was created.
 */
package com.ixrivik.player.health

data class StreamHealthResult(
    val status: ContentHealthStatus,
    val httpCode: Int? = null,
    val responseTimeMs: Long = 0,
    val reason: String = "",
    val checkedAt: Long = System.currentTimeMillis()
) {
    val isAvailable: Boolean get() = status == ContentHealthStatus.ONLINE
}
