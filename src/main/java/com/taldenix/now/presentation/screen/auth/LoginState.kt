package com.taldenix.now.presentation.screen.auth

/**
 * currentStep is the pager page of LoginScreen: 0 phone, 1 code.
 */
data class LoginState(
    val phone: String = "",
    val otpCode: String = "",
    val verificationId: String? = null,
    val currentStep: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isComplete: Boolean = false
)
