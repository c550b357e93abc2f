/*
 * Runs moment-viewer gesture handling inside one awaitPointerEventScope and passes every input on
 * to handleMomentGestures. The pause, swipe-rating and seen-list MutableState holders are passed
 * as the caller's own objects, so that function and the composing UI share them.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.taldenix.now.data.repository.MomentDetail
import com.taldenix.now.data.repository.SquadMemberDetail

import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.momentViewerPointerEvents(
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    member: SquadMemberDetail,
    currentUserId: String,
    pagerState: PagerState,
    moments: List<MomentDetail>,
    isPaused: MutableState<Boolean>,
    showRatingBySwipe: MutableState<Boolean>,
    showSeenList: MutableState<Boolean>,
) = awaitPointerEventScope {
    // awaitPointerEventScope returns the block's value, so this call's result becomes the
    // function's result.
    handleMomentGestures(
        scope, onDismiss, member, currentUserId, pagerState, moments, isPaused,
        showRatingBySwipe, showSeenList,
    )
}
