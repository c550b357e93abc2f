/*
 * Drives a phone-then-profile onboarding flow by keeping one OnboardingState in a StateFlow for
 * the UI, and each public method replaces it through copy. sendOTP asks PhoneAuthRepository for a
 * code and moves to step 1, or to step 2 when auto-verification succeeds. verifyOTP then checks
 * the typed code and hands the user id to its caller. verifyAndNextStep checks the username and
 * email with AuthRepository and moves on only when the value is free. A userId must already be
 * stored before the email step can finish.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.PhoneAuthRepository
import com.taldenix.now.data.repository.SquadRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * authRepository defaults to a freshly built instance, so callers need to supply only the phone
 * repository.
 */
class OnboardingViewModel(
    private val phoneAuthRepository: PhoneAuthRepository,
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    /**
     * Only this class writes the state, and each write swaps in a whole new copy, so collectors
     * see every change as a new value.
     */
    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state.asStateFlow()

    /**
     * It is built here rather than passed in, so the factory cannot supply a different one.
     */
    private val squadRepository = SquadRepository()

    /**
     * Fills memberCount from the squad with a fixed invite code. If the lookup fails, the state is
     * left unchanged and no error is shown.
     */
    fun loadOfficialSquadInfo() {
        viewModelScope.launch {
            val result = squadRepository.getSquadByInviteCode("NOWOFFCL")
            if (result.isSuccess) {
                val squad = result.getOrThrow()
                _state.value = _state.value.copy(
                    memberCount = squad.memberCount
                )
            }
        }
    }

    fun updateUsername(username: String) {
        _state.value = _state.value.copy(username = username)
    }

    fun updateName(name: String) {
        _state.value = _state.value.copy(name = name)
    }

    fun updatePhone(phone: String) {
        _state.value = _state.value.copy(phone = phone)
    }

    fun updateEmail(email: String) {
        _state.value = _state.value.copy(email = email)
    }

    fun updateOtpCode(code: String) {
        // Clearing errorMessage removes a stale verification error as soon as the user edits the
        // code.
        _state.value = _state.value.copy(otpCode = code, errorMessage = null)
    }

    /**
     * verifyOTP passes the id to its callback without storing it, so the caller records it here
     * for the EMAIL step.
     */
    fun setUserId(id: String) {
        _state.value = _state.value.copy(userId = id)
    }

    /**
     * Sets isLoading for the duration of the availability check. A taken value stops the step with
     * an error and leaves currentStep unchanged. A free USERNAME advances currentStep by one. A
     * free EMAIL passes the stored userId to onComplete, or reports an expired session if none is
     * set.
     */
    fun verifyAndNextStep(step: SetupStep, onComplete: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)

            when (step) {
                SetupStep.USERNAME -> {
                    // Uniqueness check here
                    val isAvailable = authRepository.isUsernameAvailable(_state.value.username)
                    if (!isAvailable) {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            errorMessage = "Username is already taken"
                        )
                        return@launch // Exit function: Validation Fail
                    }

                    // Advance
                    _state.value = _state.value.copy(isLoading = false)
                    nextStep()
                }

                SetupStep.EMAIL -> {
                    // Uniqueness check here
                    val isAvailable = authRepository.isEmailAvailable(_state.value.email)
                    if (!isAvailable) {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            errorMessage = "Email is already registered"
                        )
                        return@launch // Exit function: Validation Fail
                    }

                    // Finish
                    _state.value = _state.value.copy(isLoading = false)
                    val userId = _state.value.userId
                    if (userId != null) {
                        onComplete?.invoke(userId)
                    } else {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            errorMessage = "Session expired. Please restart."
                        )
                    }
                }
            }
        }
    }

    /**
     * No upper bound is enforced; for example, a currentStep of 2 becomes 3 whatever the screen
     * shows.
     */
    fun nextStep() {
        _state.value = _state.value.copy(currentStep = _state.value.currentStep + 1)
    }

    fun previousStep() {
        // Keeps currentStep at zero or above, so a call at step 0 does nothing.
        if (_state.value.currentStep > 0) {
            _state.value = _state.value.copy(currentStep = _state.value.currentStep - 1)
        }
    }

    /**
     * isLoading stays true until one of the three repository callbacks resets it.
     */
    fun sendOTP() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            // Each callback reads _state.value when it runs. onCodeSent puts the user on the code
            // step (1), so a resent code keeps them there. Auto-verification jumps straight to
            // step 2 with userId already set, skipping code entry.
            phoneAuthRepository.sendVerificationCode(
                phoneNumber = _state.value.phone,
                onCodeSent = { verificationId, resendToken ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        verificationId = verificationId,
                        resendToken = resendToken,
                        currentStep = 1
                    )
                },
                onVerificationFailed = { exception ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = exception.message ?: "Verification failed"
                    )
                },
                onAutoVerification = { userId ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        userId = userId,
                        currentStep = 2
                    )
                }
            )
        }
    }

    /**
     * Needs the verificationId saved by onCodeSent. Without it, the method sets an error and
     * returns without touching isLoading. On success, only isLoading is reset here, and the user
     * id goes to onSuccess rather than into the state.
     */
    fun verifyOTP(onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            val verificationId = _state.value.verificationId ?: run {
                _state.value = _state.value.copy(errorMessage = "No verification ID found")
                return@launch
            }

            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            phoneAuthRepository.verifyCode(
                verificationId = verificationId,
                code = _state.value.otpCode,
                onSuccess = { userId ->
                    _state.value = _state.value.copy(isLoading = false)
                    onSuccess(userId)
                },
                onFailure = { exception ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = exception.message ?: "Verification failed"
                    )
                }
            )
        }
    }

    /**
     * Repeats sendOTP with the current phone, so a new onCodeSent again lands on step 1.
     */
    fun resendOTP() {
        sendOTP()
    }

    /**
     * These are the steps verifyAndNextStep handles, one branch of its when for each.
     */
    enum class SetupStep {
        USERNAME,
        EMAIL
    }
}
