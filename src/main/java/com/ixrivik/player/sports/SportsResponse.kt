/*
 * Gson maps a sports feed payload onto this model: source metadata, aggregate counts, league
 * summaries, and events grouped into featured, live, today, upcoming and results lists, plus
 * provider error messages.
 */
package com.ixrivik.player.sports

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin emits a no-argument constructor that Gson
 * can use; a key absent from the JSON then keeps its default, leaving for example enabled true and
 * each event list empty.
 */
data class SportsResponse(
    @SerializedName("version") val version: Int = 0,
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("provider") val provider: String = "",
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("counts") val counts: SportsCounts = SportsCounts(),
    @SerializedName("leagues") val leagues: List<SportsLeagueSummary> = emptyList(),
    @SerializedName("featured") val featured: List<SportsEvent> = emptyList(),
    @SerializedName("live") val live: List<SportsEvent> = emptyList(),
    @SerializedName("today") val today: List<SportsEvent> = emptyList(),
    @SerializedName("upcoming") val upcoming: List<SportsEvent> = emptyList(),
    @SerializedName("results") val results: List<SportsEvent> = emptyList(),
    @SerializedName("provider_errors") val providerErrors: List<String> = emptyList()
)
