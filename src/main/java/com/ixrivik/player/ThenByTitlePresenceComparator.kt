package com.ixrivik.player

import com.ixrivik.player.models.Movie

class ThenByTitlePresenceComparator<T>(
    private val thenByComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val comparePresence = thenByComparator.compare(p0, p1)
        if (comparePresence != 0) return comparePresence
        
        fun Movie.hasTitle(): Boolean = displayTitle.trim().isNotBlank() && 
                                        !displayTitle.equals("Sin título", ignoreCase = true)
        
        // Swapped arguments put titled movies first; a blank title or the placeholder "Sin título"
        // (any case) counts as missing.
        return compareValues((p1 as Movie).hasTitle(), (p0 as Movie).hasTitle())
    }
}
