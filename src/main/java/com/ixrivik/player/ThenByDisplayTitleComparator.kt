package com.ixrivik.player

import com.ixrivik.player.models.Movie
import java.util.Locale

/**
 * Runs the wrapped comparator first and falls back to a case-insensitive title order only on a
 * tie; both items must be Movie.
 */
class ThenByDisplayTitleComparator<T>(
    private val thenByComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val presenceCompare = thenByComparator.compare(p0, p1)
        if (presenceCompare != 0) return presenceCompare
        return compareValues(
            (p0 as Movie).displayTitle.lowercase(Locale.getDefault()),
            (p1 as Movie).displayTitle.lowercase(Locale.getDefault())
        )
    }
}
