/*
 * Holds a per-league summary parsed by Gson, with its sport, its priority defaulting to 999 and a
 * count of loaded events defaulting to 0.
 */
package com.ixrivik.player.sports

import com.google.gson.annotations.SerializedName

data class SportsLeagueSummary(
    @SerializedName("id")
    val id: String = "",

    @SerializedName("name")
    val name: String = "",

    @SerializedName("sport")
    val sport: String = "",

    @SerializedName("priority")
    val priority: Int = 999,

    @SerializedName("events_loaded")
    val eventsLoaded: Int = 0
)
