/*
 * Adds a second sort rule after another comparator: members who posted today come first. Wrapping
 * the captain comparator, for example, lists captains first, then today's posters within each
 * group.
 */
package com.taldenix.now.presentation.screen.squad

import com.taldenix.now.data.repository.SquadMemberDetail

internal class HasPostedTodayDescendingComparator<T>(
    private val previous: Comparator<SquadMemberDetail>,
) : Comparator<SquadMemberDetail> {
    override fun compare(a: SquadMemberDetail, b: SquadMemberDetail): Int {
        val cmp = previous.compare(a, b)
        // Only a tie under the earlier rule reaches this one.
        if (cmp != 0) return cmp
        return compareValues(
            b.hasPostedToday,
            a.hasPostedToday
        )
    }
}
