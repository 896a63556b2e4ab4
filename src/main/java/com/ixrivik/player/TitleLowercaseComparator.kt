/*
 * Breaks ties of a wrapped movie comparator by comparing display titles lowercased in the default
 * locale.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

import java.util.Locale

import kotlin.comparisons.compareValues

internal class TitleLowercaseComparator(
    private val comparator: Comparator<Movie>
) : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        
        val titleA = a.displayTitle.lowercase(Locale.getDefault())
        val titleB = b.displayTitle.lowercase(Locale.getDefault())
        // Titles that differ only in case stay tied: "Alien" and "alien" both become "alien" and
        // return 0.
        return compareValues(titleA, titleB)
    }
}
