/*
 * Draws one report row for a lazy list by passing the report at the given index to
 * SwipeableReportCard, together with five actions.
 */
package com.taldenix.now.presentation.screen.moderation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.taldenix.now.domain.model.ModerationReport

class CategoryReportsItemContent(
    private val items: List<ModerationReport>,
    private val onInspect: (ModerationReport) -> Unit,
    private val onOpenStory: (ModerationReport) -> Unit,
    private val onSwipe7Day: (ModerationReport) -> Unit,
    private val onSwipePerma: (ModerationReport) -> Unit,
    private val onLongPressDelete: (ModerationReport) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val report = items[index]
        // The arguments are positional, so their order must match SwipeableReportCard's
        // parameters. Each lambda binds this row's report to the matching callback.
        SwipeableReportCard(
            report,
            { onInspect(report) },
            { onOpenStory(report) },
            { onSwipe7Day(report) },
            { onSwipePerma(report) },
            { onLongPressDelete(report) }
        )
    }

}
