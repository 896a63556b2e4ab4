/*
 * Orders continue-watching items newest first by swapping arguments, so larger updatedAt values
 * sort earlier; any non-ContinueItem element throws.
 */
package com.ixrivik.player

import com.ixrivik.player.continuewatching.ContinueItem
import java.util.Comparator

class ContinueWatchingUpdatedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as ContinueItem).updatedAt,
            (a as ContinueItem).updatedAt
        )
    }
}
