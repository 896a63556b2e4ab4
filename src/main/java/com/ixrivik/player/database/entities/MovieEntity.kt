/*
 * Describes one Room row in the movies table, keyed by the integer streamId; all other text fields
 * may be null, and updatedAt records when the object was built.
 */
package com.ixrivik.player.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt takes the clock time only when the caller omits it, so copy() keeps the old value
 * unless a new one is passed.
 */
@Entity(tableName = "movies")
data class MovieEntity(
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
