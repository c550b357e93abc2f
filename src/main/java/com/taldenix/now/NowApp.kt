/*
 * Runs the whole app as one composable that works as its own navigator. A saveable list of Screen
 * entries acts as the back stack, and the last entry picks what the when block draws. Each screen
 * gets callbacks that push, pop or reset the stack, and most of them call into the one shared
 * NowViewModel. A LaunchedEffect watches the login flag, starting billing or sending the user back
 * to get started. After the screens come the squad switcher sheet, which shares the same back
 * stack, and at most one app-level dialog, with the app lock taking priority over the excuse
 * prompt.
 */
package com.taldenix.now

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.presentation.screen.account.AccountCenterScreen
import com.taldenix.now.presentation.screen.account.EditProfileScreen
import com.taldenix.now.presentation.screen.account.WhereLoggedInScreen
import com.taldenix.now.presentation.screen.auth.LoginScreen
import com.taldenix.now.presentation.screen.camera.CameraScreen
import com.taldenix.now.presentation.screen.camera.ExternalCameraScreen
import com.taldenix.now.presentation.screen.moderation.ModerationCenterScreen
import com.taldenix.now.presentation.screen.onboarding.AppTutorialScreen
import com.taldenix.now.presentation.screen.onboarding.OnboardingScreen
import com.taldenix.now.presentation.screen.premium.PremiumScreen
import com.taldenix.now.presentation.screen.settings.AppSettingsScreen
import com.taldenix.now.presentation.screen.squad.CreateSquadScreen
import com.taldenix.now.presentation.screen.squad.JoinSquadScreen
import com.taldenix.now.presentation.screen.squad.JoinSuccessScreen
import com.taldenix.now.presentation.screen.squad.SquadCreatedScreen
import com.taldenix.now.presentation.screen.squad.SquadHomeScreen
import com.taldenix.now.presentation.screen.squad.SquadSettingsScreen
import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowSurfaceVariant

import compose.icons.TablerIcons
import compose.icons.tablericons.Lock

import java.io.File
import java.io.Serializable
import kotlinx.coroutines.launch

/**
 * The places the app can show. NowApp keeps them in a back stack whose last entry is on screen;
 * they are Serializable so the stack survives the activity being recreated (for example while the
 * outside camera app is in front).
 */
sealed class Screen : Serializable {
    data object GetStarted : Screen()
    data object Login : Screen()
    data object Onboarding : Screen()
    data object Tutorial : Screen()
    /** The current squad's home, or the dashboard while the user has no squad. */
    data object Home : Screen()
    data object CreateSquad : Screen()
    /**
     * The name and code travel inside the entry because the created screen shows them before the
     * squad list is known to contain the new squad.
     */
    data class SquadCreated(val squadName: String, val inviteCode: String) : Screen()
    data object JoinSquad : Screen()
    /**
     * Only the id is kept; the name is looked up from the squad list each time the screen draws.
     */
    data class JoinSuccess(val squadId: String) : Screen()
    data object SquadSettings : Screen()
    /** inAppOnce: the in-app camera this time, whatever the camera setting says. */
    data class Camera(val inAppOnce: Boolean = false) : Screen()
    data object AccountCenter : Screen()
    data object EditProfile : Screen()
    data object WhereLoggedIn : Screen()
    data object AppSettings : Screen()
    data object Premium : Screen()
    data object ModerationCenter : Screen()
}

/**
 * Owns the view models of log-in and sign-up apart from the activity's; NowApp clears them whenever
 * it resets the back stack, so the next log-in or sign-up (after a sign-out, say) starts afresh.
 */
internal class AuthScreensViewModel : ViewModel(), ViewModelStoreOwner {
    /**
     * The store lives as long as this view model, which itself lives in the activity's store, so
     * the auth screens' view models outlive recreation but not a reset.
     */
    override val viewModelStore = ViewModelStore()
    /**
     * Clearing this view model also clears every view model the auth screens created in its store.
     */
    override fun onCleared() = viewModelStore.clear()
}

/**
 * The app: one NowViewModel for every screen, a back stack (Android back pops it), the squad
 * switcher and the app-level dialogs (app lock, missed-moment excuse).
 */
@Composable
fun NowApp() {
    // Both calls use the surrounding owner, here the activity, so the same instances come back
    // after recreation.
    val viewModel: NowViewModel = viewModel()
    val authScreens: AuthScreensViewModel = viewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authState = viewModel.authState
    val squadState = viewModel.squadState

    // A user restored at start opens on the squad home; everyone else on get started.
    val backStack = rememberSaveable(
        saver = listSaver<SnapshotStateList<Screen>, Screen>({ it.toList() }, { it.toMutableStateList() })
    ) { mutableStateListOf(if (authState.isLoggedIn) Screen.Home else Screen.GetStarted) }
    // The stack never empties: pop keeps the root and resetTo adds right after clearing, so last()
    // always has an entry.
    val currentScreen = backStack.last()
    // Plain remember, not saveable, so an open switcher closes if the activity is recreated.
    val showSquadSwitcher = remember { mutableStateOf(false) }
    // Saved across recreation so that a photo taken while another app was in front still reaches
    // the squad home.
    var capturedFile by rememberSaveable { mutableStateOf<File?>(null) }
    // Holds the previous login flag, so the effect below can tell a lost login from a user who was
    // never logged in.
    var wasLoggedIn by rememberSaveable { mutableStateOf(authState.isLoggedIn) }
    // Kept for the run and across recreation, so the lock asks once per run rather than on each
    // rotation.
    var unlocked by rememberSaveable { mutableStateOf(false) }
    // Once set, the excuse prompt stays hidden for the rest of the run, even though missed squads
    // remain.
    var excuseCancelled by rememberSaveable { mutableStateOf(false) }

    fun push(screen: Screen) { backStack.add(screen) }
    // The root entry is never popped, so Home or GetStarted always stays under everything else.
    fun pop() { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
    // The auth store is cleared before the stack is replaced. Any screen composed afterwards under
    // authScreens then gets fresh view models instead of the old ones.
    fun resetTo(screen: Screen) { authScreens.viewModelStore.clear(); backStack.clear(); backStack.add(screen) }

    // Disabled at the root so that the system's default back handling applies there, not pop.
    BackHandler(enabled = backStack.size > 1) { pop() }

    // Billing starts once a user is logged in. Losing the login (sign-out, a session revoked on
    // another device, a deleted account) returns to get started, unless the stack already starts
    // there (a sign-out already handled, the user on to log in or sign up again).
    LaunchedEffect(authState.isLoggedIn) {
        if (authState.isLoggedIn) {
            viewModel.initBilling()
        } else if (wasLoggedIn && backStack.first() != Screen.GetStarted) {
            resetTo(Screen.GetStarted)
        }
        // Updated after the check, so the check above always compares against the value from
        // before this change.
        wasLoggedIn = authState.isLoggedIn
    }

    // The file is set before the camera entry is popped, so the squad home that becomes current
    // sees it. It clears the file through onCapturedFileConsumed.
    val onPhotoCaptured: (File) -> Unit = { file -> capturedFile = file; pop() }

    Surface(modifier = Modifier.fillMaxSize(), color = NowBlack, contentColor = Color.White) {
        // The when must cover every Screen subtype, so adding a Screen means adding a branch here.
        when (val screen = currentScreen) {
            Screen.GetStarted -> NowGetStartedScreen(
                onGetStartedClick = { push(Screen.Onboarding) },
                onLogInClick = { push(Screen.Login) }
            )
            // Any viewModel() call inside login resolves against authScreens' store, which resetTo
            // clears.
            Screen.Login -> CompositionLocalProvider(LocalViewModelStoreOwner provides authScreens) {
                LoginScreen(
                    onLoginSuccess = {
                        viewModel.refreshAfterLogin()
                        scope.launch { resetTo(if (AppCache.loadHasSeenAppTutorial(context)) Screen.Home else Screen.Tutorial) }
                    },
                    onBack = { pop() }
                )
            }
            Screen.Onboarding -> CompositionLocalProvider(LocalViewModelStoreOwner provides authScreens) {
                // Keyed on Unit, so it runs each time onboarding enters composition, not on every
                // recomposition.
                LaunchedEffect(Unit) { loadOfficialSquadMemberCountOnce(viewModel) }
                OnboardingScreen(onComplete = { userId, username, name, phone, email, joinOfficialSquad ->
                    viewModel.createUserProfile(userId, username, name, phone, email.orEmpty()) {
                        // Joins by a fixed invite code when the user ticked the option; the reset
                        // below does not wait for this join to finish.
                        if (joinOfficialSquad) viewModel.joinSquad("NOWOFFCL") {}
                        scope.launch {
                            resetTo(if (AppCache.loadHasSeenAppTutorial(context)) Screen.Home else Screen.Tutorial)
                        }
                    }
                })
            }
            // The flag is saved in a coroutine, but the stack resets at once without waiting for
            // the save.
            Screen.Tutorial -> AppTutorialScreen(onFinish = {
                scope.launch { AppCache.saveHasSeenAppTutorial(context, true) }
                resetTo(Screen.Home)
            })
            // Order matters. With a current squad the user sees its home; while squads load it
            // shows a spinner; only when loading has ended with no squad does the dashboard
            // appear.
            Screen.Home -> when {
                squadState.currentSquad != null -> SquadHomeScreen(
                    viewModel = viewModel,
                    capturedFile = capturedFile,
                    onCapturedFileConsumed = { capturedFile = null },
                    onPostNow = { push(Screen.Camera()) },
                    onOpenSquadSwitcher = { showSquadSwitcher.value = true },
                    onOpenSettings = { push(Screen.SquadSettings) },
                    onOpenAccount = { push(Screen.AccountCenter) }
                )
                squadState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.White)
                }
                else -> NowDashboardScreen(
                    username = authState.username.orEmpty(),
                    squadName = null,
                    onCreateSquad = { push(Screen.CreateSquad) },
                    onJoinSquad = { push(Screen.JoinSquad) },
                    onSettingsClick = { push(Screen.AccountCenter) }
                )
            }
            // Loading and error come from the shared squad state, so this screen reflects whatever
            // squad call is running.
            Screen.CreateSquad -> CreateSquadScreen(
                isLoading = squadState.isLoading,
                error = squadState.error,
                onCreateSquad = { name ->
                    viewModel.createSquad(name) { inviteCode ->
                        backStack.remove(Screen.CreateSquad)
                        // CreateSquad is removed first, so back from the created screen skips the
                        // form. Example: [Home, CreateSquad] becomes [Home, SquadCreated].
                        push(Screen.SquadCreated(name.trim(), inviteCode))
                    }
                },
                onBack = { pop() },
                onClearError = { viewModel.clearError() }
            )
            is Screen.SquadCreated -> SquadCreatedScreen(
                squadName = screen.squadName,
                inviteCode = screen.inviteCode,
                onEnterSquad = {
                    squadState.userSquads.find { it.inviteCode == screen.inviteCode }
                        ?.let { viewModel.switchSquad(it.id) }
                    resetTo(Screen.Home)
                }
            )
            Screen.JoinSquad -> JoinSquadScreen(
                onJoin = { code ->
                    viewModel.joinSquad(code) { squadId ->
                        backStack.remove(Screen.JoinSquad)
                        // Same swap as create: [Home, JoinSquad] becomes [Home, JoinSuccess], so
                        // back does not return to the code form.
                        push(Screen.JoinSuccess(squadId))
                    }
                },
                onBack = { pop() },
                onClearError = { viewModel.clearError() },
                isLoading = squadState.isLoading,
                error = squadState.error
            )
            // The joined squad's name is known once the squad list has reloaded.
            is Screen.JoinSuccess -> JoinSuccessScreen(
                squadName = squadState.userSquads.find { it.id == screen.squadId }?.name.orEmpty(),
                onContinue = { viewModel.switchSquad(screen.squadId); resetTo(Screen.Home) }
            )
            // Leaving resets the whole stack, so no screen tied to the left squad stays under
            // Home.
            Screen.SquadSettings -> SquadSettingsScreen(
                viewModel = viewModel,
                onBack = { pop() },
                onLeftSquad = { resetTo(Screen.Home) }
            )
            is Screen.Camera ->
                if (screen.inAppOnce || viewModel.appSettingsState.cameraMode == CameraMode.IN_APP) {
                    CameraScreen(onPhotoCaptured = onPhotoCaptured, onBack = { pop() })
                } else {
                    ExternalCameraScreen(
                        onPhotoCaptured = onPhotoCaptured,
                        onUseInAppOnce = { backStack[backStack.lastIndex] = Screen.Camera(inAppOnce = true) },
                        onDisableSetting = { viewModel.setCameraMode(CameraMode.IN_APP) }
                    )
                }
            Screen.AccountCenter -> AccountCenterScreen(
                viewModel = viewModel,
                onBack = { pop() },
                onEditProfile = { push(Screen.EditProfile) },
                onWhereLoggedIn = { push(Screen.WhereLoggedIn) },
                onAppSettings = { push(Screen.AppSettings) },
                onPremium = { push(Screen.Premium) },
                onModerationCenter = { if (viewModel.authState.isModerator) push(Screen.ModerationCenter) },
                onSignedOut = { resetTo(Screen.GetStarted) }
            )
            Screen.EditProfile -> EditProfileScreen(
                currentUsername = authState.username.orEmpty(),
                currentName = authState.name.orEmpty(),
                currentAvatarUrl = authState.avatarUrl,
                isLoading = authState.isLoading,
                error = authState.error,
                onSave = { username, name ->
                    viewModel.updateUserProfile(username, name.orEmpty()) { backStack.remove(Screen.EditProfile) }
                },
                onAvatarChange = { viewModel.updateAvatar(it) },
                onBack = { pop() }
            )
            Screen.WhereLoggedIn -> WhereLoggedInScreen(viewModel = viewModel, onBack = { pop() })
            Screen.AppSettings -> AppSettingsScreen(viewModel = viewModel, onBack = { pop() })
            Screen.Premium -> PremiumScreen(viewModel = viewModel, onBack = { pop() })
            Screen.ModerationCenter -> ModerationCenterScreen(viewModel = viewModel, onBack = { pop() })
        }
    }

    // Drawn after the Surface so the sheet sits over the current screen. It receives the same
    // stack so that it can push screens itself.
    SquadSwitcher(viewModel, currentScreen, showSquadSwitcher, backStack)

    // The first missed squad without a submitted excuse. Once each one has an excuse, the result
    // is null and no prompt shows.
    val excuseSquadId = authState.missedSquads.firstOrNull { it !in viewModel.submittedExcuses }
    // Only one dialog is shown at a time: while the lock is up, the excuse prompt waits even on
    // Home.
    if (viewModel.privacyState.appLockEnabled && !unlocked) {
        // App lock: while it is on, the app stays covered until unlocked once in this run.
        AlertDialog(
            onDismissRequest = {},
            icon = { Icon(TablerIcons.Lock, contentDescription = null, tint = Color.White) },
            title = { Text("App Locked") },
            confirmButton = {
                Button(
                    onClick = { unlocked = true },
                    colors = ButtonDefaults.buttonColors(containerColor = NowAccent, contentColor = NowBlack),
                    content = ComposableSingletonsMainActivityKt.unlockButtonText
                )
            },
            containerColor = NowSurfaceVariant,
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    } else if (currentScreen == Screen.Home && excuseSquadId != null && !excuseCancelled) {
        // A missed moment asks for an excuse, one missed squad at a time, until one is submitted
        // for each; Cancel puts the question off for this run.
        var excuse by remember(excuseSquadId) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { excuseCancelled = true },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.submitExcuse(excuseSquadId, excuse.trim()) {} },
                    enabled = excuse.isNotBlank(),
                    content = ComposableSingletonsMainActivityKt.excuseSubmitButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { excuseCancelled = true },
                    content = ComposableSingletonsMainActivityKt.excuseCancelButtonText
                )
            },
            title = ComposableSingletonsMainActivityKt.excuseDialogTitle,
            text = {
                Column {
                    // The squad name appears only if the missed squad is among the user's squads;
                    // otherwise just the field shows.
                    squadState.userSquads.find { it.id == excuseSquadId }?.let {
                        Text(it.name, color = NowGray400)
                    }
                    OutlinedTextField(
                        value = excuse,
                        onValueChange = { excuse = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = ComposableSingletonsMainActivityKt.excusePlaceholder
                    )
                }
            },
            containerColor = NowSurfaceVariant
        )
    }
}
