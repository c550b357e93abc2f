// Stand-in for the unavailable Firebase SDK artifact com.google.firebase:firebase-auth: phone sign-in, shaped
// as in the SDK (the code is logged by FirebaseAuth instead of being sent by SMS).
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String) : AuthCredential()

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var timeoutSeconds: Long? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutSeconds = unit.toSeconds(timeout) }

        /**
         * The activity is ignored here, unlike the Firebase SDK, which uses it for the
         * verification flow.
         */
        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }

        fun build(): PhoneAuthOptions {
            // The timeout is only checked for presence and is never passed on, whereas the
            // Firebase SDK uses it as the SMS auto-retrieval timeout.
            requireNotNull(timeoutSeconds) { "You must specify an auto-retrieval timeout; please call #setTimeout()" }
            return PhoneAuthOptions(
                auth,
                requireNotNull(phoneNumber) { "You must specify a phone number" },
                requireNotNull(callbacks) { "You must specify callbacks on your PhoneAuthOptions" }
            )
        }
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) = options.auth.verifyPhoneNumber(options.phoneNumber, options.callbacks)

        @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
