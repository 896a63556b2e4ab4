/*
 * Decorates a primary series comparator: any nonzero result stands, and ties fall back to
 * alphabetical display-title order.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie
import java.util.Comparator
import java.util.Locale

class PopularSeriesThenByComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) {
            return primaryCompare
        }
        // Both items must be Movie here, otherwise the cast throws; Locale.ROOT makes the
        // uppercase step ignore the device locale.
        return compareValues(
            (a as Movie).displayTitle.uppercase(Locale.ROOT),
            (b as Movie).displayTitle.uppercase(Locale.ROOT)
        )
    }
}
