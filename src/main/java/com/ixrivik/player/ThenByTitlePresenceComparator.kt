/*
 * Breaks ties left by the wrapped comparator by putting movies with a real title before those
 * whose title is blank or matches Movie.NO_TITLE, ignoring case.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

class ThenByTitlePresenceComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) return primaryCompare
        
        fun Movie.hasTitle(): Boolean = displayTitle.trim().isNotBlank() && 
                                        !displayTitle.equals(Movie.NO_TITLE, ignoreCase = true)
        
        // Comparing b before a puts titled movies first.
        return compareValues((b as Movie).hasTitle(), (a as Movie).hasTitle())
    }
}
