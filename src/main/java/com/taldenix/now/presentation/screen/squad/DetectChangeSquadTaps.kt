/*
 * Calls onChangeSquad on each long press in the pointer area; plain taps do nothing, and the call
 * suspends while it keeps listening.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectChangeSquadTaps(
    onChangeSquad: () -> Unit,
) = detectTapGestures(onLongPress = { onChangeSquad() })
