/*
 * Holds four fixed pieces of the create-squad UI as composable lambdas built once and kept in
 * private fields: a back arrow icon, the squad name label, the squad name placeholder and a sample
 * CreateSquadScreen. Each getter returns its stored lambda, so every call hands back the same
 * instance. None of the lambdas takes input or reads shared state, so the getters can be called in
 * any order.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

object ComposableSingletonsCreateSquadScreenKt {
    /**
     * The arrow is always 20dp and white whatever the theme, and its "Back" description gives
     * screen readers a name for it.
     */
    private val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TablerIcons.ArrowLeft,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    private val squadNameLabel: @Composable () -> Unit = {
        Text("Squad Name")
    }

    private val squadNamePlaceholder: @Composable () -> Unit = {
        Text("e.g., Death Squad Alpha")
    }

    /**
     * Empty onCreateSquad and onBack lambdas let the screen render while its actions do nothing.
     */
    private val createSquadPreview: @Composable () -> Unit = {
        CreateSquadScreen(
            onCreateSquad = {},
            onBack = {}
        )
    }

    fun getSquadNameLabel(): @Composable () -> Unit {
        return squadNameLabel
    }

    fun getBackIcon(): @Composable () -> Unit {
        return backIcon
    }

    fun getSquadNamePlaceholder(): @Composable () -> Unit {
        return squadNamePlaceholder
    }

    fun getCreateSquadPreview(): @Composable () -> Unit {
        return createSquadPreview
    }
}
