/*
 * Wraps a primary comparator and breaks its ties by display title, so equally ranked movies come
 * out in alphabetical order.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie
import java.util.Comparator
import java.util.Locale

class PopularMoviesThenByComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primaryCompare = comparator.compare(a, b)
        if (primaryCompare != 0) {
            return primaryCompare
        }
        // Only reached on ties; Locale.ROOT uppercasing keeps "alien" and "Alien" equal regardless
        // of the device language.
        return compareValues(
            (a as Movie).displayTitle.uppercase(Locale.ROOT),
            (b as Movie).displayTitle.uppercase(Locale.ROOT)
        )
    }
}
