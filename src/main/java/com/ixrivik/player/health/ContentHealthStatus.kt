/*
 * Health states. The policy hides OFFLINE items and never rechecks CHECKING ones.
 */
package com.ixrivik.player.health

enum class ContentHealthStatus {
    UNKNOWN,
    CHECKING,
    ONLINE,
    OFFLINE
}
