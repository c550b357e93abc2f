/*
 * Keeps the squad-created screen's two button bodies and a sample rendering of SquadCreatedScreen
 * as top-level composable lambda values, each built once and reused wherever it is referenced.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowGray200

import compose.icons.TablerIcons
import compose.icons.tablericons.Copy

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, and the inner Row centres
 * the icon and label vertically with 6dp between them.
 */
internal val copyCodeButtonContent: @Composable RowScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // With a null contentDescription, screen readers announce only the "Copy Code" text beside
        // the icon.
        Icon(
            TablerIcons.Copy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = NowGray200
        )
        Text("Copy Code", style = MaterialTheme.typography.bodyMedium)
    }
}

internal val letsGoButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "LET'S GO",
        color = Color.Black,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Fixed sample values and a no-op onEnterSquad let SquadCreatedScreen render without real data or
 * navigation.
 */
internal val squadCreatedPreviewContent: @Composable () -> Unit = {
    SquadCreatedScreen(
        squadName = "Death Squad Alpha",
        inviteCode = "ABCD1234",
        onEnterSquad = {}
    )
}
