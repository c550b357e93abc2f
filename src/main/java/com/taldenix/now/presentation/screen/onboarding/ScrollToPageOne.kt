/*
 * Suspends until the given pager finishes animating to page index one.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPageOne(pagerState: PagerState) = pagerState.animateScrollToPage(1)
