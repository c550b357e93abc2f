/*
 * Orders squad members so captains come before non-captains; swapping the arguments makes true
 * sort ahead of false.
 */
package com.taldenix.now.presentation.screen.squad

import com.taldenix.now.data.repository.SquadMemberDetail

internal class CaptainDescendingComparator<T> : Comparator<SquadMemberDetail> {
    override fun compare(a: SquadMemberDetail, b: SquadMemberDetail): Int =
        compareValues(
            b.isCaptain,
            a.isCaptain
        )
}
