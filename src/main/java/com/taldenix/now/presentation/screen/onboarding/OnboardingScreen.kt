/*
 * Runs a seven-page phone sign-up flow in which OnboardingViewModel owns all entered data and the
 * current step, and the pager only displays that step. Page callbacks call view-model methods,
 * which change state.currentStep. The effect keyed on that step then scrolls the pager to it. The
 * last page hands the collected user data to onComplete, together with the user's choice about the
 * official squad.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.taldenix.now.data.repository.PhoneAuthRepository
import com.google.firebase.auth.ktx.auth
import com.google.firebase.Firebase
import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(
    onComplete: (userId: String, username: String, name: String, phone: String, email: String?, joinOfficialSquad: Boolean) -> Unit
) {
    // The `as` cast throws if the composition's context is not a ComponentActivity, so this screen
    // must be hosted directly by one.
    val activity = LocalContext.current as ComponentActivity
    // remember keeps a single repository across recompositions instead of building a new
    // Firebase-backed one each time.
    val repository = remember { PhoneAuthRepository(Firebase.auth, activity) }
    // The factory is passed on every recomposition, but viewModel() returns the instance already
    // stored for this owner, so state survives recomposition.
    val viewModel: OnboardingViewModel = viewModel(factory = OnboardingViewModelFactory(repository))
    val state by viewModel.state.collectAsState()
    // The page count of 7 must match the branches 0 through 6 in the when below.
    val pagerState = rememberPagerState(pageCount = { 7 })
    val coroutineScope = rememberCoroutineScope()

    // Sync pager with current step
    LaunchedEffect(state.currentStep) {
        // Keying on currentStep restarts this effect on every step change, so a quick second
        // change cancels an unfinished scroll.
        pagerState.animateScrollToPage(state.currentStep)

        // Pre-load squad info when reaching official squad step
        if (state.currentStep == 6) {
            // Reaching page 6 from the contacts step triggers this load before either squad button
            // is shown.
            viewModel.loadOfficialSquadInfo()
        }
    }

    // Handle back button to go to previous step
    BackHandler(enabled = state.currentStep > 0) {
        // Back is disabled on step 0, so the system's default back handling applies only on the
        // phone page.
        coroutineScope.launch {
            viewModel.previousStep()
        }
    }

    // Snackbar for errors
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the message text, so the same error set twice in a row shows only one
    // snackbar; a new message cancels the one still showing.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let { error ->
            snackbarHostState.showSnackbar(
                message = error,
                duration = SnackbarDuration.Short
            )
        }
    }

    // The content padding is discarded, so the pager fills the whole black container.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Black
    ) { _ ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            when (page) {
                // Page indexes map directly to step numbers: the phone number is entered at 0 and
                // the OTP at 1.
                0 -> PhoneStep(
                    phone = state.phone,
                    onPhoneChange = viewModel::updatePhone,
                    isLoading = state.isLoading,
                    error = state.errorMessage,
                    onSendOTP = { viewModel.sendOTP() }
                )
                1 -> OTPStep(
                    otpCode = state.otpCode,
                    onOtpChange = viewModel::updateOtpCode,
                    phoneNumber = state.phone,
                    isVerifying = state.isLoading,
                    error = state.errorMessage,
                    onVerify = {
                        viewModel.verifyOTP { userId ->
                            viewModel.setUserId(userId)
                            // The user id is stored before advancing, so later pages and
                            // onComplete can read it.
                            viewModel.nextStep()
                        }
                    },
                    onResend = { viewModel.resendOTP() }
                )
                // The username page advances through verifyAndNextStep with the USERNAME step and
                // no completion lambda.
                2 -> UsernameStep(
                    username = state.username,
                    onUsernameChange = viewModel::updateUsername,
                    isLoading = state.isLoading,
                    error = state.errorMessage,
                    onNext = { viewModel.verifyAndNextStep(OnboardingViewModel.SetupStep.USERNAME) }
                )
                // The name page advances with no check and no loading or error state.
                3 -> NameStep(
                    name = state.name,
                    onNameChange = viewModel::updateName,
                    onNext = { viewModel.nextStep() }
                )
                // Here nextStep runs from the completion lambda that verifyAndNextStep receives
                // for the EMAIL step.
                4 -> EmailStep(
                    email = state.email,
                    onEmailChange = viewModel::updateEmail,
                    isLoading = state.isLoading,
                    error = state.errorMessage,
                    onNext = {
                        viewModel.verifyAndNextStep(OnboardingViewModel.SetupStep.EMAIL) {
                            // This call moves the flow from step 4 to the contacts page at step 5.
                            viewModel.nextStep()
                        }
                    }
                )
                // This page offers only a skip, which moves to step 6.
                5 -> ContactsSyncStep(
                    onSkip = { viewModel.nextStep() }
                )
                // Both buttons pass the same data, read from state when pressed, and differ only
                // in the final flag. A missing userId is sent as an empty string.
                6 -> OfficialSquadSuggestionStep(
                    memberCount = state.memberCount,
                    onJoinOfficialSquad = {
                        onComplete(
                            state.userId ?: "",
                            state.username,
                            state.name,
                            state.phone,
                            state.email,
                            true
                        )
                    },
                    onCreateSquadLater = {
                        onComplete(
                            state.userId ?: "",
                            state.username,
                            state.name,
                            state.phone,
                            state.email,
                            false
                        )
                    }
                )
            }
        }
    }
}
