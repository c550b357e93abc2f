/*
 * Keeps the join-squad screen's back icon, its "Join with Code" label and a sample JoinSquadScreen
 * as composable lambdas created once in private fields. The getters return those stored instances
 * unchanged, so repeated calls give the same lambda. The label differs from the other two because
 * it needs a RowScope receiver.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

object ComposableSingletonsJoinSquadScreenKt {
    private val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TablerIcons.ArrowLeft,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver means this lambda can only run inside a Row-scoped slot, such as a
     * Material button's content, and it styles the text with the theme's labelLarge.
     */
    private val joinWithCodeLabel: @Composable RowScope.() -> Unit = {
        Text("Join with Code", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Three no-op lambdas are passed by position, and the first ignores its one argument.
     */
    private val joinSquadPreview: @Composable () -> Unit = {
        JoinSquadScreen({ _ -> }, {}, {})
    }

    fun getJoinSquadPreview(): @Composable () -> Unit {
        return joinSquadPreview
    }

    fun getJoinWithCodeLabel(): @Composable RowScope.() -> Unit {
        return joinWithCodeLabel
    }

    fun getBackIcon(): @Composable () -> Unit {
        return backIcon
    }
}
