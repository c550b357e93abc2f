/*
 * Draws the squad switcher as a modal bottom sheet and handles what its rows do. The squad list is
 * split into ordinary and 18+ lists. A tap on an ordinary squad goes straight to squadClick; a tap
 * on an 18+ squad goes through nsfwSquadClick, which may first raise the age gate. Three
 * remembered states link the rows to the gate: the ids already passed, the id waiting for the
 * gate, and whether the gate shows. Switching edits NowApp's back stack and closes the sheet
 * through the shared showSquadSwitcher flag.
 */
package com.taldenix.now

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.taldenix.now.domain.model.Squad
import com.taldenix.now.presentation.AuthState
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.presentation.SquadState
import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray900
import com.taldenix.now.ui.theme.NowSurfaceVariant

import compose.icons.TablerIcons
import compose.icons.tablericons.Check

/**
 * The squad switcher sheet: the user's squads, the 18+ squads under their own header, and the
 * create / join rows. The age-gate state lives here, outside the sheet, so an 18+ squad passed
 * once stays open for the rest of the run.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SquadSwitcher(
    viewModel: NowViewModel,
    currentScreen: Screen,
    showSquadSwitcher: MutableState<Boolean>,
    backStack: SnapshotStateList<Screen>
) {
    // These are remembered before the early return below. Closing the sheet must not drop them, so
    // that return has to stay after them.
    val revealedNsfwSquadIds = remember { mutableStateListOf<String>() }
    val pendingNsfwSquadId = remember { mutableStateOf<String?>(null) }
    val showAgeGateDialog = remember { mutableStateOf(false) }
    // While hidden, nothing is composed, but the state above is kept.
    if (!showSquadSwitcher.value) return

    val authState = viewModel.authState
    val squadState = viewModel.squadState
    // The two filters split the list on isNsfw, so every squad lands in exactly one of the two
    // lists.
    val squads = squadState.userSquads.filterNot { it.isNsfw }
    val nsfwSquads = squadState.userSquads.filter { it.isNsfw }

    ModalBottomSheet(
        onDismissRequest = { showSquadSwitcher.value = false },
        containerColor = NowGray900,
        contentColor = Color.White,
        dragHandle = ComposableSingletonsMainActivityKt.squadSwitcherDragHandle
    ) {
        val pendingSquad = nsfwSquads.find { it.id == pendingNsfwSquadId.value }
        // The gate shows only while its flag is set and the pending id still matches a listed 18+
        // squad.
        if (showAgeGateDialog.value && pendingSquad != null) {
            AgeGateDialog(
                authState = authState,
                viewModel = viewModel,
                onQuit = { showAgeGateDialog.value = false; pendingNsfwSquadId.value = null },
                onPassed = {
                    showAgeGateDialog.value = false
                    pendingNsfwSquadId.value = null
                    revealedNsfwSquadIds.add(pendingSquad.id)
                    squadClick(viewModel, pendingSquad, currentScreen, showSquadSwitcher, backStack)
                }
            )
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Rows are keyed by squad id, so rows keep their identity when the list reloads or
            // reorders.
            items(
                count = squads.size,
                key = ItemKeyLambda(Squad::id, squads),
                contentType = ItemContentTypeLambda(ItemsDefaultContentType, squads)
            ) { index ->
                SquadListItem(squads, index, viewModel, currentScreen, showSquadSwitcher, backStack, squadState)
            }
            if (nsfwSquads.isNotEmpty()) {
                // The 18+ header and rows are added only when at least one such squad exists.
                item(content = ComposableSingletonsMainActivityKt.nsfwSectionHeader)
                items(
                    count = nsfwSquads.size,
                    key = ItemKeyLambda(Squad::id, nsfwSquads),
                    contentType = ItemContentTypeLambda(ItemsDefaultContentType, nsfwSquads)
                ) { index ->
                    NsfwSquadListItem(
                        nsfwSquads, index, authState, viewModel, currentScreen, revealedNsfwSquadIds,
                        pendingNsfwSquadId, showAgeGateDialog, showSquadSwitcher, backStack, squadState
                    )
                }
            }
            item {
                SwitcherActionRow(
                    headline = ComposableSingletonsMainActivityKt.createSquadHeadline,
                    leading = ComposableSingletonsMainActivityKt.createSquadIcon,
                    onClick = { showSquadSwitcher.value = false; backStack.add(Screen.CreateSquad) }
                )
            }
            item {
                SwitcherActionRow(
                    headline = ComposableSingletonsMainActivityKt.joinSquadHeadline,
                    leading = ComposableSingletonsMainActivityKt.joinSquadIcon,
                    onClick = { showSquadSwitcher.value = false; backStack.add(Screen.JoinSquad) }
                )
            }
        }
    }
}

@Composable
private fun SwitcherActionRow(
    headline: @Composable () -> Unit,
    leading: @Composable () -> Unit,
    onClick: () -> Unit
) {
    // A transparent container lets the sheet's own colour show behind the row.
    ListItem(
        headlineContent = headline,
        leadingContent = leading,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/**
 * The gate before an 18+ squad opens: Quit backs out; Ignore goes on, for a user not yet verified
 * as 18 or older only once the birthday given (YYYY-MM-DD) is saved as 18+.
 */
@Composable
private fun AgeGateDialog(
    authState: AuthState,
    viewModel: NowViewModel,
    onQuit: () -> Unit,
    onPassed: () -> Unit
) {
    // Both values reset each time the gate leaves composition, so a reopened gate starts with an
    // empty field.
    var birthday by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onQuit,
        confirmButton = {
            Button(
                onClick = onQuit,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                content = ComposableSingletonsMainActivityKt.quitButtonText
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (authState.isAgeVerified) onPassed()
                    else viewModel.saveUserBirthday(birthday, onSuccess = onPassed, onError = { error = it })
                },
                enabled = authState.isAgeVerified || birthday.isNotBlank(),
                content = ComposableSingletonsMainActivityKt.ignoreButtonText
            )
        },
        title = { Text("18+ Community", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("This squad is for adults only.", color = NowGray400)
                // The field appears only for users not yet verified; a verified user sees just the
                // warning.
                if (!authState.isAgeVerified) {
                    OutlinedTextField(
                        value = birthday,
                        onValueChange = { birthday = it; error = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Birthday (YYYY-MM-DD)") },
                        singleLine = true,
                        isError = error != null
                    )
                    error?.let { Text(it, color = NowError, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        containerColor = NowSurfaceVariant
    )
}

/** Switches to the tapped squad, closes the switcher and shows that squad's home. */
internal fun squadClick(
    viewModel: NowViewModel,
    squad: Squad,
    currentScreen: Screen,
    showSquadSwitcher: MutableState<Boolean>,
    backStack: SnapshotStateList<Screen>
) {
    // The squad switch is requested first, then the sheet closes.
    viewModel.switchSquad(squad.id)
    showSquadSwitcher.value = false
    // Home is pushed only when it is not already on screen. Example: from [Home, SquadSettings],
    // the stack becomes [Home, SquadSettings, Home], and back returns to the settings.
    if (currentScreen != Screen.Home) backStack.add(Screen.Home)
}

/**
 * An 18+ squad opens at once only if it passed the age gate in this run and the user is verified
 * as 18 or older; otherwise the tap opens the age gate for it.
 */
internal fun nsfwSquadClick(
    revealedNsfwSquadIds: SnapshotStateList<String>,
    squad: Squad,
    authState: AuthState,
    viewModel: NowViewModel,
    currentScreen: Screen,
    pendingNsfwSquadId: MutableState<String?>,
    showAgeGateDialog: MutableState<Boolean>,
    showSquadSwitcher: MutableState<Boolean>,
    backStack: SnapshotStateList<Screen>
) {
    // Both tests must hold. Example: a verified user tapping an 18+ squad for the first time in
    // this run still sees the gate, but Ignore then passes at once without a birthday.
    if (authState.isAgeVerified && squad.id in revealedNsfwSquadIds) {
        squadClick(viewModel, squad, currentScreen, showSquadSwitcher, backStack)
    } else {
        // The pending id is set before the flag, so the sheet can find the squad when the gate
        // appears.
        pendingNsfwSquadId.value = squad.id
        showAgeGateDialog.value = true
    }
}

/** The squad's name, bold for the current squad. */
@Composable
internal fun squadHeadline(squad: Squad, squadState: SquadState) {
    Text(
        text = squad.name,
        color = Color.White,
        fontWeight = if (squad.id == squadState.currentSquad?.id) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyLarge
    )
}

/** A check mark beside the current squad. */
@Composable
internal fun squadTrailing(squad: Squad, squadState: SquadState) {
    // No check mark shows for any row while there is no current squad.
    if (squad.id == squadState.currentSquad?.id) {
        Icon(TablerIcons.Check, contentDescription = "Current squad", tint = NowAccent)
    }
}

@Composable
internal fun nsfwSquadHeadline(squad: Squad, squadState: SquadState) = squadHeadline(squad, squadState)

@Composable
internal fun nsfwSquadTrailing(squad: Squad, squadState: SquadState) = squadTrailing(squad, squadState)
