/*
 * Animates the given pager back to page zero, suspending until the scroll settles.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
