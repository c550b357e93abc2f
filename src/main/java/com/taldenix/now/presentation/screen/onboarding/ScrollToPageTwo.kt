/*
 * Suspends until the given pager finishes animating to page index two.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPageTwo(pagerState: PagerState) = pagerState.animateScrollToPage(2)
