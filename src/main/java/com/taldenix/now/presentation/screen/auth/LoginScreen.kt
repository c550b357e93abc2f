/*
 * Runs a two-page phone login flow by collecting the view model's state and scrolling a pager to
 * match its currentStep: page 0 takes the phone number and page 1 takes the one-time code. Input
 * on each page goes to view model methods, which update the single state both pages read. Back
 * presses step back a page before leaving through onBack.
 */
package com.taldenix.now.presentation.screen.auth

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.taldenix.now.presentation.screen.onboarding.PhoneStep
import com.taldenix.now.presentation.screen.onboarding.OTPStep
import com.taldenix.now.ui.theme.NowBlack

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { 2 })
    // The safe cast gives null when the context is not an Activity, and then initializePhoneAuth
    // is never called.
    val activity = LocalContext.current as? Activity

    LaunchedEffect(activity) {
        activity?.let { viewModel.initializePhoneAuth(it) }
    }

    // The view model owns the step, and the pager only follows it, so moving between pages goes
    // through the view model rather than the pager.
    LaunchedEffect(state.currentStep) {
        pagerState.animateScrollToPage(state.currentStep)
    }

    // Runs when isComplete changes and again on re-entering composition, so the callback fires only
    // while it is true.
    LaunchedEffect(state.isComplete) {
        if (state.isComplete) {
            onLoginSuccess()
        }
    }

    // At step 1 a back press calls previousStep, which moves the pager back to page 0; only at
    // step 0 does it leave through onBack.
    BackHandler {
        if (state.currentStep > 0) {
            viewModel.previousStep()
        } else {
            onBack()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = NowBlack
    ) { innerPadding ->

        Box(modifier = Modifier.padding(innerPadding)) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { loginPage ->
                when (loginPage) {
                    // The branches cover pages 0 and 1, so they must stay in line with the
                    // pageCount of 2.
                    0 -> PhoneStep(
                        phone = state.phone,
                        onPhoneChange = viewModel::updatePhone,
                        isLoading = state.isLoading,
                        error = state.error,
                        onSendOTP = viewModel::sendOTP,
                    )

                    // The loading flag and the error are shared with the phone page, so both pages
                    // show the same values.
                    1 -> OTPStep(
                        otpCode = state.otpCode,
                        onOtpChange = viewModel::updateOtpCode,
                        phoneNumber = state.phone,
                        isVerifying = state.isLoading,
                        error = state.error,
                        onVerify = viewModel::verifyOTP,
                        onResend = viewModel::resendOTP
                    )
                }
            }
        }
    }
}
