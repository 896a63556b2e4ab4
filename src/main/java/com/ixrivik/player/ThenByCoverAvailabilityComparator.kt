/*
 * Breaks ties left by the wrapped comparator: a movie with any non-blank poster, cover or backdrop
 * URL, after cleanImageUrl on the activity, sorts ahead of one with none.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

class ThenByCoverAvailabilityComparator<T>(
    private val comparator: Comparator<T>,
    private val activity: SeriesActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) return primaryCompare

        fun Movie.hasCover(): Boolean {
            return !activity.cleanImageUrl(posterUrl).isNullOrBlank() || 
                   !activity.cleanImageUrl(cover).isNullOrBlank() ||
                   !activity.cleanImageUrl(backdropUrl).isNullOrBlank()
        }

        // Passing b before a reverses the natural false-before-true order, so the movie with a
        // cover comes first.
        return compareValues((b as Movie).hasCover(), (a as Movie).hasCover())
    }
}
