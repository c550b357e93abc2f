/*
 * Separates a complete, absent or partly filled profile from a check that failed, and NetworkError
 * carries an optional message.
 */
package com.taldenix.now.data.repository

/** Outcome of checking, at login, whether the signed-in account has a finished profile. */
sealed class LoginProfileResult {
    object Complete : LoginProfileResult()
    object Missing : LoginProfileResult()
    object Incomplete : LoginProfileResult()
    data class NetworkError(val message: String?) : LoginProfileResult()
}
