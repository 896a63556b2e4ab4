/*
 * Defines a Room table, live_events, whose rows are keyed by an integer stream id and hold
 * optional text metadata plus a millisecond timestamp.
 */
package com.ixrivik.player.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field but streamId has a default, so a row can be built from a stream id alone; updatedAt
 * reads the system clock in epoch milliseconds at construction unless a value is passed.
 */
@Entity(tableName = "live_events")
data class LiveEntity(
    @PrimaryKey val streamId: Int,
    val num: String? = null,
    val name: String? = null,
    val title: String? = null,
    val streamType: String? = null,
    val streamIcon: String? = null,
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
