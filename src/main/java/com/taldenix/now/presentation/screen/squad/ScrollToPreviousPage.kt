/*
 * Animates the pager back one page, and callers first check it is above page zero.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
