/*
 * One search result: stable id, texts, picture, kind and its Movie.
 */
package com.ixrivik.player.models

data class SearchItem(
    val stableId: Long,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val type: Type,
    val content: Movie
) {
    enum class Type { CHANNEL, MOVIE, SERIES }
}
