/*
 * Supplies ViewModelProvider with an OnboardingViewModel built from the two repositories given
 * here, and rejects any other requested ViewModel class.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.PhoneAuthRepository

class OnboardingViewModelFactory(
    private val phoneAuthRepository: PhoneAuthRepository,
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(OnboardingViewModel::class.java)) {
            // The cast holds because the check above confirmed that OnboardingViewModel is
            // assignable to T.
            @Suppress("UNCHECKED_CAST")
            return OnboardingViewModel(phoneAuthRepository, authRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
