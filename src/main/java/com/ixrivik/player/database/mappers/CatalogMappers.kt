/*
 * Converts catalog items in both directions between the single Movie model and three per-kind
 * database entities: live, movie and series. Writing stamps each row with updatedAt, which
 * defaults to the current wall-clock time in milliseconds. It also fills a missing streamType with
 * the kind of the target entity. Reading back gives default values to the fields the live and
 * movie entities are not given. It also turns the stored backdrop URL into the list form that
 * Movie uses.
 */
package com.ixrivik.player.database.mappers

import com.ixrivik.player.database.entities.LiveEntity
import com.ixrivik.player.database.entities.MovieEntity
import com.ixrivik.player.database.entities.SeriesEntity
import com.ixrivik.player.models.Movie

/**
 * Pass an explicit updatedAt to give a batch one shared timestamp; with the default, each call
 * reads the clock separately, so rows mapped in one loop can differ by a few milliseconds. A null
 * streamType is stored as "live".
 */
fun Movie.toLiveEntity(updatedAt: Long = System.currentTimeMillis()): LiveEntity {
    return LiveEntity(
        streamId = streamId,
        num = num,
        name = name,
        title = title,
        streamType = streamType ?: "live",
        streamIcon = streamIcon,
        containerExtension = containerExtension,
        rating = rating,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        releaseDate = releaseDate,
        seriesReleaseDate = seriesReleaseDate,
        year = year,
        duration = duration,
        episodeRunTime = episodeRunTime,
        director = director,
        cast = cast,
        backdropUrl = backdropUrl,
        updatedAt = updatedAt
    )
}

/**
 * Same field copy as the live mapper; only the streamType fallback differs, so a Movie with no
 * streamType saved here reads back as "movie".
 */
fun Movie.toMovieEntity(updatedAt: Long = System.currentTimeMillis()): MovieEntity {
    return MovieEntity(
        streamId = streamId,
        num = num,
        name = name,
        title = title,
        streamType = streamType ?: "movie",
        streamIcon = streamIcon,
        containerExtension = containerExtension,
        rating = rating,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        releaseDate = releaseDate,
        seriesReleaseDate = seriesReleaseDate,
        year = year,
        duration = duration,
        episodeRunTime = episodeRunTime,
        director = director,
        cast = cast,
        backdropUrl = backdropUrl,
        updatedAt = updatedAt
    )
}

/**
 * Keyed by seriesId as well as streamId, and the only writer here that passes cover along; a null
 * streamType becomes "series".
 */
fun Movie.toSeriesEntity(updatedAt: Long = System.currentTimeMillis()): SeriesEntity {
    return SeriesEntity(
        seriesId = seriesId,
        num = num,
        name = name,
        title = title,
        streamType = streamType ?: "series",
        streamId = streamId,
        streamIcon = streamIcon,
        cover = cover,
        containerExtension = containerExtension,
        rating = rating,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        releaseDate = releaseDate,
        seriesReleaseDate = seriesReleaseDate,
        year = year,
        duration = duration,
        episodeRunTime = episodeRunTime,
        director = director,
        cast = cast,
        backdropUrl = backdropUrl,
        updatedAt = updatedAt
    )
}

/**
 * The live entity is not given seriesId or cover when written, so they come back as 0 and null. A
 * stored backdropUrl of "a.jpg" becomes listOf("a.jpg"); null, empty or whitespace-only gives a
 * null backdropPath instead of a list holding a blank entry.
 */
fun LiveEntity.toMovie(): Movie {
    return Movie(
        num = num,
        name = name,
        title = title,
        streamType = streamType ?: "live",
        streamId = streamId,
        seriesId = 0,
        streamIcon = streamIcon,
        cover = null,
        containerExtension = containerExtension,
        rating = rating,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        releaseDate = releaseDate,
        seriesReleaseDate = seriesReleaseDate,
        year = year,
        duration = duration,
        episodeRunTime = episodeRunTime,
        director = director,
        cast = cast,
        backdropPath = backdropUrl?.takeIf { it.isNotBlank() }?.let { listOf(it) }
    )
}

/**
 * Mirror of toMovieEntity with the same seriesId 0, null cover and backdrop handling as the live
 * reader; a null stored streamType reads as "movie".
 */
fun MovieEntity.toMovie(): Movie {
    return Movie(
        num = num,
        name = name,
        title = title,
        streamType = streamType ?: "movie",
        streamId = streamId,
        seriesId = 0,
        streamIcon = streamIcon,
        cover = null,
        containerExtension = containerExtension,
        rating = rating,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        releaseDate = releaseDate,
        seriesReleaseDate = seriesReleaseDate,
        year = year,
        duration = duration,
        episodeRunTime = episodeRunTime,
        director = director,
        cast = cast,
        backdropPath = backdropUrl?.takeIf { it.isNotBlank() }?.let { listOf(it) }
    )
}

/**
 * Unlike the other two readers, takes seriesId and cover from the row, so a series read back keeps
 * its own seriesId.
 */
fun SeriesEntity.toMovie(): Movie {
    return Movie(
        num = num,
        name = name,
        title = title,
        streamType = streamType ?: "series",
        streamId = streamId,
        seriesId = seriesId,
        streamIcon = streamIcon,
        cover = cover,
        containerExtension = containerExtension,
        rating = rating,
        categoryId = categoryId,
        plot = plot,
        genre = genre,
        releaseDate = releaseDate,
        seriesReleaseDate = seriesReleaseDate,
        year = year,
        duration = duration,
        episodeRunTime = episodeRunTime,
        director = director,
        cast = cast,
        backdropPath = backdropUrl?.takeIf { it.isNotBlank() }?.let { listOf(it) }
    )
}
