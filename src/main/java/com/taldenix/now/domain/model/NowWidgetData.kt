/*
 * Serializable widget snapshot. Its defaults describe an unauthenticated, empty widget stamped
 * with the time it was created.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NowWidgetData(
    val state: WidgetState = WidgetState.UNAUTHENTICATED,
    val squadName: String? = null,
    val currentMoment: WidgetMoment? = null,
    val squadMoments: List<WidgetMoment> = emptyList(),
    val strikeDeadlineMillis: Long? = null,
    val membersPosted: Int = 0,
    val totalMembers: Int = 0,
    val lastUpdated: Long = System.currentTimeMillis(),
) {
    /**
     * For example, 3 of 5 members posted gives "3/5".
     */
    val progressText: String
        get() = "$membersPosted/$totalMembers"

    /**
     * Recomputed on every read. It stays true after the deadline passes, because the difference
     * goes negative.
     */
    val isStrikeUrgent: Boolean
        get() = strikeDeadlineMillis != null &&
                (strikeDeadlineMillis - System.currentTimeMillis()) < 30_000L // < 30 seconds
}
