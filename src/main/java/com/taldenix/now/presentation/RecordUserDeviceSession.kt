/*
 * Passes the user ID and view model context to recordDeviceSession.
 */
package com.taldenix.now.presentation

internal suspend fun NowViewModel.recordUserDeviceSession(userId: String) { authRepository.recordDeviceSession(userId, context) }
