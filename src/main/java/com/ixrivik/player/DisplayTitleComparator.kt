/*
 * Wraps another movie comparator and only breaks its ties, placing movies with a real display
 * title before blank or NO_TITLE ones, matched ignoring case.
 */
package com.ixrivik.player

import com.ixrivik.player.models.Movie

import kotlin.comparisons.compareValues

internal class DisplayTitleComparator(
    private val comparator: Comparator<Movie>
) : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        
        // Untitled placeholders sort after movies with a real title
        val aHasTitle = a.displayTitle.trim().isNotBlank() && !a.displayTitle.equals(Movie.NO_TITLE, true)
        val bHasTitle = b.displayTitle.trim().isNotBlank() && !b.displayTitle.equals(Movie.NO_TITLE, true)
        
        // Arguments are swapped so true sorts first: titled a against untitled b gives
        // compareValues(false, true), which is negative.
        return compareValues(bHasTitle, aHasTitle)
    }
}
