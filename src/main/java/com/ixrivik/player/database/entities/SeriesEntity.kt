/*
 * Defines the Room table "series", one row per series keyed by seriesId, with every descriptive
 * field an optional string defaulting to null.
 */
package com.ixrivik.player.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "series")
data class SeriesEntity(
    @PrimaryKey val seriesId: Int,
    val num: String? = null,
    val name: String? = null,
    val title: String? = null,
    val streamType: String? = null,
    val streamId: Int = 0,
    val streamIcon: String? = null,
    val cover: String? = null,
    val containerExtension: String? = null,
    val rating: String? = null,
    val categoryId: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val seriesReleaseDate: String? = null,
    val year: String? = null,
    val duration: String? = null,
    val episodeRunTime: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val backdropUrl: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
