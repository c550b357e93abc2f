/*
 * Renders one squad row, picked by index, with a transparent background. The headline and trailing
 * slots come from squadHeadline and squadTrailing. A tap goes to squadClick with the view model,
 * the current screen, the back stack and the switcher flag.
 */
package com.taldenix.now

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.taldenix.now.domain.model.Squad
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.presentation.SquadState

@Composable
internal fun LazyItemScope.SquadListItem(
    items: List<Squad>,
    index: Int,
    viewModel: NowViewModel,
    currentScreen: Screen,
    showSquadSwitcher: MutableState<Boolean>,
    backStack: SnapshotStateList<Screen>,
    squadState: SquadState
) {
    // Throws IndexOutOfBoundsException for an index outside items.
    val squad = items[index]
    ListItem(
        headlineContent = {
            squadHeadline(squad = squad, squadState = squadState)
        },
        trailingContent = {
            squadTrailing(squad = squad, squadState = squadState)
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(
            onClick = remember(viewModel, squad, currentScreen) {
                {
                    // The click lambda is kept across recompositions and is rebuilt only when
                    // viewModel, squad or currentScreen changes. Unlike the NSFW row, it has no
                    // authState key.
                    squadClick(
                        viewModel = viewModel,
                        squad = squad,
                        currentScreen = currentScreen,
                        showSquadSwitcher = showSquadSwitcher,
                        backStack = backStack
                    )
                }
            }
        )
    )
}
