package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object `ComposableSingletons$JoinSuccessScreenKt` {
    /**
     * The color is fixed black, overriding any content color the enclosing button supplies.
     */
    private val readyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "I'M READY",
            color = Color.Black,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * A sample squad name and a no-op onContinue let the screen show without navigating anywhere.
     */
    private val joinSuccessPreview: @Composable () -> Unit = {
        JoinSuccessScreen(
            squadName = "Death Squad Alpha",
            onContinue = {}
        )
    }

    fun `getLambda$_498054274$app`(): @Composable () -> Unit {
        return joinSuccessPreview
    }

    fun `getLambda$1879574306$app`(): @Composable RowScope.() -> Unit {
        return readyButtonLabel
    }
}
