package com.ixrivik.player

import com.ixrivik.player.models.Movie

class ThenByCoverAvailabilityComparator<T>(
    private val thenByComparator: Comparator<T>,
    private val activity: SeriesActivity
) : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val titleCompare = thenByComparator.compare(p0, p1)
        if (titleCompare != 0) return titleCompare

        // A cover counts if any of the three image fields is non-blank once passed through
        // cleanImageUrl.
        fun Movie.hasCover(): Boolean {
            return !activity.cleanImageUrl(posterUrl).isNullOrBlank() || 
                   !activity.cleanImageUrl(cover).isNullOrBlank() ||
                   !activity.cleanImageUrl(backdropUrl).isNullOrBlank()
        }

        // Arguments are swapped so that movies with a usable cover sort before those without, when
        // the wrapped comparator ties.
        return compareValues((p1 as Movie).hasCover(), (p0 as Movie).hasCover())
    }
}
