/*
 * Gson maps a team record onto this model, and badge stays null when the JSON omits it.
 */
package com.ixrivik.player.sports

import com.google.gson.annotations.SerializedName

data class SportsTeam(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("badge") val badge: String? = null
)
