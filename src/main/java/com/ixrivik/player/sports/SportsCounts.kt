/*
 * Holds five integer event tallies that Gson reads from JSON, with each count staying zero unless
 * its field is present.
 */
package com.ixrivik.player.sports

import com.google.gson.annotations.SerializedName

data class SportsCounts(
    @SerializedName("live") val live: Int = 0,
    @SerializedName("today") val today: Int = 0,
    @SerializedName("upcoming") val upcoming: Int = 0,
    @SerializedName("results") val results: Int = 0,
    @SerializedName("featured") val featured: Int = 0
)
