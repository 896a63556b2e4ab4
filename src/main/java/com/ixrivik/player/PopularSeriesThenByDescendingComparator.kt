package com.ixrivik.player

import com.ixrivik.player.models.Movie
import java.util.Comparator

/**
 * Equal primary results fall back to year from MainActivity.parseYear, newest first; elements must
 * be Movie.
 */
class PopularSeriesThenByDescendingComparator<T>(
    private val comparator: Comparator<T>,

    // Pass the Activity in the constructor
    private val activity: MainActivity
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) {
            return primaryCompare
        }
        // Newer years first, using the activity's year parsing
        return compareValues(activity.parseYear(b as Movie), activity.parseYear(a as Movie))
    }
}
