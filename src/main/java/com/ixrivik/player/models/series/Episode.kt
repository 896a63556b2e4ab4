/*
 * Gson models for get_series_info: an Episode holds its id, number, title, season and file
 * extension, and is Serializable for Bundles and Intents; SeriesInfo groups episodes by season
 * key.
 */
package com.ixrivik.player.models.series

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Episode(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("episode_num") val episodeNumber: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("container_extension") val extension: String? = null,
    @SerializedName("season") val season: Int = 0
) : Serializable

/** get_series_info: the episodes of each season, keyed by the season number. */
data class SeriesInfo(
    @SerializedName("episodes") val episodes: Map<String, List<Episode>> = emptyMap()
)
