/*
 * Breaks ties left by the wrapped comparator by ordering movies alphabetically on displayTitle,
 * lowercased in the default locale so letter case alone never decides order.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie
import java.util.Locale

class ThenByDisplayTitleComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) return primaryCompare
        return compareValues(
            (a as Movie).displayTitle.lowercase(Locale.getDefault()),
            (b as Movie).displayTitle.lowercase(Locale.getDefault())
        )
    }
}
