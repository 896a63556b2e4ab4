/*
 * Models one sports event that Gson reads from JSON: its league, teams, several time strings,
 * status and nullable scores. Computed properties turn these into display text: the score or "VS",
 * the first non-blank time, and a status label.
 */
package com.ixrivik.player.sports

import com.google.gson.annotations.SerializedName

data class SportsEvent(
    @SerializedName("id") val id: String = "",
    @SerializedName("sport") val sport: String = "",
    @SerializedName("league") val league: SportsLeague = SportsLeague(),
    @SerializedName("home_team") val homeTeam: SportsTeam = SportsTeam(),
    @SerializedName("away_team") val awayTeam: SportsTeam = SportsTeam(),
    @SerializedName("date") val date: String? = null,
    @SerializedName("local_date") val localDate: String? = null,
    @SerializedName("source_time") val sourceTime: String? = null,
    @SerializedName("local_time") val localTime: String? = null,
    @SerializedName("display_time") val displayTime: String? = null,
    @SerializedName("start_at") val startAt: String? = null,

    @SerializedName("status") val status: String = "scheduled",
    @SerializedName("status_label") val statusLabel: String = "PRÓXIMO",
    @SerializedName("status_detail") val statusDetail: String? = null,
    @SerializedName("provider_status") val providerStatus: String? = null,
    @SerializedName("progress") val progress: String? = null,

    @SerializedName("home_score") val homeScore: Int? = null,
    @SerializedName("away_score") val awayScore: Int? = null
) {
    /**
     * Both scores must be present; with home 2 and away 1, scoreOrVs shows "2 - 1", and with
     * either score null it shows "VS".
     */
    val hasScore: Boolean
        get() = homeScore != null && awayScore != null
    val scoreOrVs: String get() = if (hasScore) "${homeScore ?: 0} - ${awayScore ?: 0}" else "VS"
    val safeDisplayTime: String get() {
        // Priority is displayTime, then localTime, then sourceTime; blank strings are skipped like
        // nulls, and if all three are empty the result is an empty string.
        return displayTime?.takeIf { it.isNotBlank() }
            ?: localTime?.takeIf { it.isNotBlank() }
            ?: sourceTime?.takeIf { it.isNotBlank() }
            ?: ""
    }
    val safeStatusLabel: String get() {
        // The status mapping runs only when statusLabel is blank; it ignores case, and any
        // unlisted status such as "suspended" falls back to "PRÓXIMO".
        return statusLabel.takeIf { it.isNotBlank() } ?: when (status.lowercase()) {
            "live" -> "EN VIVO"
            "finished" -> "FINAL"
            "scheduled" -> "PRÓXIMO"
            "postponed" -> "POSPUESTO"
            "cancelled" -> "CANCELADO"
            else -> "PRÓXIMO"
        }
    }
}
