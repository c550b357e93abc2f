/*
 * Drives a two-step phone login, where step 0 takes a phone number and requests a code and step 1
 * takes the code and verifies it. After sign-in, the resulting uid is checked against a stored
 * profile before login counts as complete. All screen data lives in one LoginState inside a
 * MutableStateFlow, and every public method changes it through update so observers receive a fresh
 * copy. initializePhoneAuth must run before sendOTP or verifyOTP, otherwise both report an error
 * instead of calling the phone repository.
 */
package com.taldenix.now.presentation.screen.auth

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.LoginProfileResult
import com.taldenix.now.data.repository.PhoneAuthRepository
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    /**
     * Stays null until initializePhoneAuth supplies an Activity, and both request methods check
     * for that null case.
     */
    private var phoneAuthRepository: PhoneAuthRepository? = null
    private val authRepository = AuthRepository()

    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    fun initializePhoneAuth(activity: Activity) {
        // Only the first Activity passed in is kept, and later calls leave the existing repository
        // unchanged.
        if (phoneAuthRepository == null) {
            phoneAuthRepository = PhoneAuthRepository(FirebaseAuth.getInstance(), activity)
        }
    }

    fun updatePhone(phone: String) {
        // Editing the number clears any shown error, so a stale message disappears while the user
        // types.
        _state.update { it.copy(phone = phone, error = null) }
    }

    fun updateOtpCode(code: String) {
        _state.update { it.copy(otpCode = code, error = null) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Steps never go below 0. Going back from step 1 keeps verificationId and otpCode as they
     * were.
     */
    fun previousStep() {
        if (_state.value.currentStep > 0) {
            _state.update { it.copy(currentStep = it.currentStep - 1, error = null) }
        }
    }

    fun sendOTP() {
        val phone = _state.value.phone
        // Only blank input is rejected here, for example "" or "   ", and the number's format is
        // not checked.
        if (phone.isBlank()) {
            _state.update { it.copy(error = "Please enter a valid phone number") }
            return
        }

        // Loading is set before the coroutine starts, and each callback path below clears it
        // again.
        _state.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch {
            // Copying the var into a local lets the null check smart-cast for the call below.
            val repository = phoneAuthRepository
            if (repository != null) {
                repository.sendVerificationCode(
                    phoneNumber = phone,
                    onCodeSent = { verificationId, _ ->
                        _state.update { it.copy(isLoading = false, currentStep = 1, verificationId = verificationId) }
                    },
                    onVerificationFailed = { exception ->
                        _state.update { it.copy(isLoading = false, error = exception.message ?: "Verification failed. Please check your number.") }
                    },
                    onAutoVerification = { uid ->
                        viewModelScope.launch { validateProfileAndProceed(uid) }
                    }
                )
            } else {
                // Reached when initializePhoneAuth was never called on this instance.
                _state.update { it.copy(isLoading = false, error = "Phone Auth not initialized") }
            }
        }
    }

    fun verifyOTP() {
        // verificationId is only set by the onCodeSent callback in sendOTP, so verifying before a
        // code was sent stops here.
        val verificationId = _state.value.verificationId
        val code = _state.value.otpCode

        if (verificationId == null) {
            _state.update { it.copy(error = "No verification ID found") }
            return
        }

        // Only the length is checked, so "12345" is rejected while "1234567" or non-digit input
        // reaches verifyCode.
        if (code.length < 6) {
            _state.update { it.copy(error = "Please enter the 6-digit code") }
            return
        }

        _state.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch {
            val repository = phoneAuthRepository
            if (repository != null) {
                repository.verifyCode(
                    verificationId = verificationId,
                    code = code,
                    onSuccess = { uid ->
                        viewModelScope.launch { validateProfileAndProceed(uid) }
                    },
                    onFailure = {
                        _state.update { it.copy(isLoading = false, error = "Invalid code. Please try again.") }
                    }
                )
            } else {
                _state.update { it.copy(isLoading = false, error = "Phone Auth not initialized") }
            }
        }
    }

    // Login-only gate: checks that a profile exists for `uid` before completing login.
    // For a missing or incomplete profile the current Auth account is deleted and the
    // state is reset to the first step with an explanatory error.
    private suspend fun validateProfileAndProceed(uid: String) {
        // The when covers the four result kinds. A network error keeps the current step and code
        // so the user can retry.
        when (val result = authRepository.checkProfileForLogin(uid)) {
            is LoginProfileResult.Complete -> _state.update { it.copy(isLoading = false, isComplete = true) }
            is LoginProfileResult.Missing,
            is LoginProfileResult.Incomplete -> {
                // The Auth account is deleted before the state reset. The reset then clears the
                // code and verificationId, so the next attempt must request a new code.
                authRepository.deleteCurrentUser()
                val message = when (result) {
                    is LoginProfileResult.Missing -> "No account found for this number. Please sign up first."
                    else -> "Your sign-up was not completed. Please sign up again."
                }
                _state.update {
                    it.copy(
                        isLoading = false,
                        currentStep = 0,
                        otpCode = "",
                        verificationId = null,
                        isComplete = false,
                        error = message,
                    )
                }
            }
            is LoginProfileResult.NetworkError ->
                _state.update { it.copy(isLoading = false, error = "Connection error. Please check your internet and try again.") }
        }
    }

    fun resendOTP() {
        // Resending reruns sendOTP with the phone currently in state, so the same blank check
        // applies. A successful send replaces verificationId.
        sendOTP()
    }
}
