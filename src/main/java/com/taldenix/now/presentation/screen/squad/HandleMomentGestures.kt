/*
 * Runs an endless pointer loop that turns each touch into a dismiss, a rating or seen-list toggle,
 * a long-press pause, or a page step. Each down starts a long-press timer in the given scope,
 * while vertical movement is summed until the pointer lifts. A drag past touch slop cancels the
 * timer, and the total vertical distance picks the action. A tap steps back in the left third and
 * forward elsewhere, and dismisses past either end.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.taldenix.now.data.repository.MomentDetail
import com.taldenix.now.data.repository.SquadMemberDetail
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.handleMomentGestures(
    coroutineScope: CoroutineScope,
    onDismiss: () -> Unit,
    member: SquadMemberDetail,
    currentUserId: String,
    pagerState: PagerState,
    moments: List<MomentDetail>,
    isPaused: MutableState<Boolean>,
    showRatingBySwipe: MutableState<Boolean>,
    showSeenList: MutableState<Boolean>
) {
    while (true) {
        // Passing false still catches downs that child elements have already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        var isDragging = false
        val isLongPress = Ref.BooleanRef()
        var dragY = 0f

        val longPressJob = coroutineScope.launch {
            awaitLongPress(this@handleMomentGestures, isLongPress, isPaused)
        }

        // Vertical drag distance decides between swipe gestures and taps
        drag(down.id) { change ->
            dragY += change.positionChange().y
            // The summed distance is compared, so slow drags in either direction still count once
            // they pass slop.
            if (abs(dragY) > viewConfiguration.touchSlop) {
                isDragging = true
                longPressJob.cancel()
                change.consume()
            }
        }

        if (isDragging) {
            longPressJob.cancel()
            when {
                // Order matters: a 150 px downward drag dismisses even while a list is shown, a 50
                // px one only hides the lists, and 50 px with none shown does nothing.
                dragY > 120f -> onDismiss()
                dragY > 30f && (showRatingBySwipe.value || showSeenList.value) -> {
                    showRatingBySwipe.value = false
                    showSeenList.value = false
                }
                // An upward swipe opens the seen list for the member's own moments, otherwise the
                // rating panel.
                dragY < -60f -> {
                    if (member.userId == currentUserId) showSeenList.value = true
                    else showRatingBySwipe.value = true
                }
            }
        } else {
            longPressJob.cancel()
            // The timer already paused, so releasing a long press only resumes.
            if (isLongPress.element) {
                isPaused.value = false
            } else {
                // For a width of 900, the third is 300, so a tap at x 250 goes back and one at x
                // 300 goes forward.
                val third = size.width / 3
                when {
                    down.position.x < third -> {
                        if (pagerState.currentPage > 0) {
                            coroutineScope.launch { scrollToPreviousPage(pagerState) }
                        } else {
                            onDismiss()
                        }
                    }
                    else -> {
                        // The last page is moments.size - 1, so tapping forward there dismisses.
                        if (pagerState.currentPage < moments.size - 1) {
                            coroutineScope.launch { scrollToNextPage(pagerState) }
                        } else {
                            onDismiss()
                        }
                    }
                }
            }
        }
    }
}
