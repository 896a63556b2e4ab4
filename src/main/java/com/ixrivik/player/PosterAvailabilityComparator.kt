/*
 * Breaks ties left by a wrapped movie comparator, putting movies first if their poster, cover or
 * backdrop URL is still non-blank after the activity's cleanImageUrl.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

import kotlin.comparisons.compareValues

internal class PosterAvailabilityComparator(
    private val comparator: Comparator<Movie>,
    private val activity: MoviesActivity
) : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        
        // Movies with any usable image come first
        fun has(m: Movie) =
            !activity.cleanImageUrl(m.posterUrl).isNullOrBlank() ||
            !activity.cleanImageUrl(m.cover).isNullOrBlank() ||
            !activity.cleanImageUrl(m.backdropUrl).isNullOrBlank()
        
        // Swapped order puts true first, so movies that both have images, or both lack them,
        // compare equal.
        return compareValues(has(b), has(a))
    }
}
