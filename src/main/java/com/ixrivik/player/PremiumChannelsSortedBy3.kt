/*
 * Compares Movie items by uppercased display title under Locale.ROOT; any element that is not a
 * Movie throws on the cast.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie
import java.util.Comparator
import java.util.Locale

class PremiumChannelsSortedBy3<T> : Comparator<T> {
    override fun compare(a: T, b: T) : Int {
        return compareValues((a as Movie).displayTitle.uppercase(Locale.ROOT), (b as Movie).displayTitle.uppercase(Locale.ROOT))
    }
}
