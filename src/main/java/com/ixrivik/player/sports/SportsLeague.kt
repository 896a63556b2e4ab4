/*
 * Holds one league as parsed by Gson, each field bound to a JSON key; every parameter has a
 * default, with priority defaulting to 999.
 */
package com.ixrivik.player.sports

import com.google.gson.annotations.SerializedName

data class SportsLeague(
    @SerializedName("id")
    val id: String = "",

    @SerializedName("name")
    val name: String = "",

    @SerializedName("source_name")
    val sourceName: String? = null,

    @SerializedName("badge")
    val badge: String? = null,

    @SerializedName("priority")
    val priority: Int = 999
)
