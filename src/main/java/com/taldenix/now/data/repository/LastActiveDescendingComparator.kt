/*
 * Orders sessions by a given comparator first, then breaks ties by lastActive, most recent first.
 */
package com.taldenix.now.data.repository

import kotlin.comparisons.compareValues

private class LastActiveDescendingComparator(private val previous: Comparator<UserSession>) :
    Comparator<UserSession> {
    override fun compare(a: UserSession, b: UserSession): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Swapped arguments make later activity sort first.
        return compareValues(b.lastActive.toDate().time, a.lastActive.toDate().time)
    }
}
