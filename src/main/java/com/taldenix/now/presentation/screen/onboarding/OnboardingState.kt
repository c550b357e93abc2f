package com.taldenix.now.presentation.screen.onboarding

import com.google.firebase.auth.PhoneAuthProvider

/**
 * currentStep is the pager page of OnboardingScreen (0 phone … 6 official squad suggestion).
 */
data class OnboardingState(
    val currentStep: Int = 0,
    val phone: String = "",
    val otpCode: String = "",
    val verificationId: String? = null,
    val resendToken: PhoneAuthProvider.ForceResendingToken? = null,
    val userId: String? = null,
    val username: String = "",
    val name: String = "",
    val email: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val memberCount: Int = 0
)
