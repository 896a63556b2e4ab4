/*
 * Holds one catalogue item as Gson reads it from JSON. Every field has a default, so absent keys
 * still give an object. Its kind and image URLs are derived from whichever fields are filled.
 * Serializable lets it be put whole into an Intent or Bundle.
 */
package com.ixrivik.player.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One model for live channels, movies and series, as the server's lists send them and as the
 * catalogue tables keep them. Only the constructor fields are stored; the rest is derived.
 */
data class Movie(
    @SerializedName("num") val num: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("stream_type") val streamType: String? = null,
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("releaseDate") val seriesReleaseDate: String? = null,
    @SerializedName("year") val year: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("episode_run_time") val episodeRunTime: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String>? = null,
    @SerializedName("direct_source") val streamUrl: String? = null,
    // Home builds its own cards (continue watching) with these three; the server never sends them.
    @SerializedName("display_title") val displayTitle: String = titleOf(name, title),
    @SerializedName("category") val category: String? = null,
    @SerializedName("category_source") val categorySource: String? = null
) : Serializable {

    // Any one of the three signals is enough. For example, seriesId 42 with streamId 0 counts as a
    // series even when streamType and category are null, since equals on a null String? against
    // "series" is false.
    val isSeries: Boolean
        get() = streamType.equals("series", ignoreCase = true) ||
            category.equals("series", ignoreCase = true) ||
            (seriesId > 0 && streamId <= 0)

    // Series takes priority: an item that passes isSeries is never live, even when streamType says
    // live.
    val isLive: Boolean
        get() = !isSeries && streamType.equals("live", ignoreCase = true)

    // Prefers streamIcon and falls back to cover, with blank strings treated as absent. A
    // streamIcon of " " beside a filled cover yields the cover, and null comes back when both are
    // null or blank.
    val posterUrl: String?
        get() = streamIcon?.takeIf { it.isNotBlank() } ?: cover?.takeIf { it.isNotBlank() }

    // The first non-blank entry of backdropPath. The result is null when the list is null, empty
    // or all blank.
    val backdropUrl: String?
        get() = backdropPath?.firstOrNull { it.isNotBlank() }

    companion object {
        const val NO_TITLE = "Sin título"

        /**
         * Takes the trimmed name, else the trimmed title, else NO_TITLE. A name of "  " with a
         * title of " Foo " gives "Foo".
         */
        fun titleOf(name: String?, title: String?): String =
            name?.trim()?.takeIf { it.isNotEmpty() } ?: title?.trim()?.takeIf { it.isNotEmpty() } ?: NO_TITLE
    }
}
