/*
 * Immutable squad home screen state; the defaults describe an idle screen with no members and no
 * error.
 */
package com.taldenix.now.presentation

import com.taldenix.now.data.repository.SquadMemberDetail

data class SquadHomeState(
    val isLoading: Boolean = false,
    val isPosting: Boolean = false,
    val members: List<SquadMemberDetail> = emptyList(),
    val error: String? = null,
    val lastPostTime: Long = 0
)
