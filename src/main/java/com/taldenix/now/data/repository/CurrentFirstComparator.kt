package com.taldenix.now.data.repository

import kotlin.comparisons.compareValues

/** Sort comparator: the current session comes first. */
private class CurrentFirstComparator : Comparator<UserSession> {
    /**
     * b and a are swapped because false sorts before true, and current sessions must come first.
     */
    override fun compare(a: UserSession, b: UserSession): Int =
        compareValues(b.isCurrent, a.isCurrent)
}
