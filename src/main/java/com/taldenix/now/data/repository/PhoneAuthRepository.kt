/*
 * Signs in to Firebase Auth with a phone number along two paths that end in the same place.
 * sendVerificationCode starts verification and either signs in directly when the device verifies
 * by itself, or hands back a verification id and resend token. verifyCode then combines that id
 * with the code the user typed. Both paths go through signIn, which reports the new user's uid or
 * an exception.
 */
package com.taldenix.now.data.repository

import android.app.Activity
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

class PhoneAuthRepository(
    private val auth: FirebaseAuth,
    private val activity: Activity
) {
    fun sendVerificationCode(
        phoneNumber: String,
        onCodeSent: (String, PhoneAuthProvider.ForceResendingToken) -> Unit,
        onVerificationFailed: (Exception) -> Unit,
        onAutoVerification: (String) -> Unit
    ) {
        val failed = onVerificationFailed
        val sent = onCodeSent
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Automatic verification skips code entry entirely. The resulting uid goes to
                // onAutoVerification, and a sign-in failure goes to the same callback as a failed
                // verification.
                signIn(credential, onAutoVerification, failed)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                failed(e)
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                sent(verificationId, token)
            }
        }
        // Codes and automatic retrieval have a 60-second window, and Firebase uses the Activity
        // for its reCAPTCHA fallback.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(phoneNumber)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    fun verifyCode(
        verificationId: String,
        code: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        signIn(PhoneAuthProvider.getCredential(verificationId, code), onSuccess, onFailure)
    }

    private fun signIn(credential: PhoneAuthCredential, onSuccess: (String) -> Unit, onFailure: (Exception) -> Unit) {
        auth.signInWithCredential(credential).addOnCompleteListener { task ->
            val uid = if (task.isSuccessful) task.result.user?.uid else null
            // A successful task without a user also counts as failure, and since its exception is
            // then null, a generic exception is passed instead.
            if (uid != null) onSuccess(uid) else onFailure(task.exception ?: Exception("Phone sign-in failed"))
        }
    }
}
