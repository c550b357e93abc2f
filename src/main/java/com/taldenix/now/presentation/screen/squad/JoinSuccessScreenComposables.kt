/*
 * Stores the join-success screen's "I'M READY" button label and a sample JoinSuccessScreen as
 * composable lambdas built once, and each getter returns the same stored instance.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsJoinSuccessScreenKt {
    /**
     * The text is black and the lambda takes a RowScope receiver, so it fits a button's Row-scoped
     * content slot.
     */
    private val readyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "I'M READY",
            color = Color.Black,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * A fixed squad name and an empty onContinue give a sample screen whose continue action does
     * nothing.
     */
    private val joinSuccessPreview: @Composable () -> Unit = {
        JoinSuccessScreen(
            squadName = "Death Squad Alpha",
            onContinue = {}
        )
    }

    fun getJoinSuccessPreview(): @Composable () -> Unit {
        return joinSuccessPreview
    }

    fun getReadyButtonLabel(): @Composable RowScope.() -> Unit {
        return readyButtonLabel
    }
}
