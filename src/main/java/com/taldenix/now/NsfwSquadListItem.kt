/*
 * Renders one squad row, picked by index, with a transparent background. The headline and trailing
 * slots come from nsfwSquadHeadline and nsfwSquadTrailing. A tap calls nsfwSquadClick with the
 * auth state, the view model, the current screen and the back stack. It also passes the shared
 * revealed-ids list and the pending-id, age-gate and switcher states, which that handler can
 * change.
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
import com.taldenix.now.presentation.AuthState
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.presentation.SquadState

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item's content.
 */
@Composable
internal fun LazyItemScope.NsfwSquadListItem(
    items: List<Squad>,
    index: Int,
    authState: AuthState,
    viewModel: NowViewModel,
    currentScreen: Screen,
    revealedNsfwSquadIds: SnapshotStateList<String>,
    pendingNsfwSquadId: MutableState<String?>,
    showAgeGateDialog: MutableState<Boolean>,
    showSquadSwitcher: MutableState<Boolean>,
    backStack: SnapshotStateList<Screen>,
    squadState: SquadState
) {
    // Throws IndexOutOfBoundsException when index falls outside items, so callers must pass a
    // position taken from this same list.
    val squad = items[index]
    ListItem(
        headlineContent = {
            nsfwSquadHeadline(squad = squad, squadState = squadState)
        },
        trailingContent = {
            nsfwSquadTrailing(squad = squad, squadState = squadState)
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(
            onClick = remember(squad, authState, viewModel, currentScreen) {
                {
                    // The click lambda is kept across recompositions and is rebuilt only when
                    // squad, authState, viewModel or currentScreen changes.
                    nsfwSquadClick(
                        revealedNsfwSquadIds = revealedNsfwSquadIds,
                        squad = squad,
                        authState = authState,
                        viewModel = viewModel,
                        currentScreen = currentScreen,
                        pendingNsfwSquadId = pendingNsfwSquadId,
                        showAgeGateDialog = showAgeGateDialog,
                        showSquadSwitcher = showSquadSwitcher,
                        backStack = backStack
                    )
                }
            }
        )
    )
}
