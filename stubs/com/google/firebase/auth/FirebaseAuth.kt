// Stand-in for the unavailable Firebase SDK artifact com.google.firebase:firebase-auth: accounts live in
// memory; phone sign-in logs its SMS code (Log.i, tag FirebaseAuthStandIn) instead of sending it.
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val uid: String, val email: String?, val password: String?, val phone: String?)

    private val accounts = mutableListOf<Account>()
    private val pendingCodes = HashMap<String, Pair<String, String>>() // verificationId -> (phone, code)
    private val random = SecureRandom()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        when {
            !EMAIL.matches(email) -> fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            password.length < 6 -> fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
            accounts.any { it.email.equals(email, true) } ->
                fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            else -> signIn(Account(newUid(), email, password, null).also { accounts += it })
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = accounts.find { it.email.equals(email, true) }
        when {
            account == null -> fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            account.password != password -> fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
            else -> signIn(account)
        }
    }

    /**
     * Only phone credentials work here: any other AuthCredential fails the cast with
     * ClassCastException, whereas Firebase also signs in with email, Google and other credentials.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        val c = credential as PhoneAuthCredential
        val pending = pendingCodes[c.verificationId]
            ?: return fail("ERROR_INVALID_VERIFICATION_ID", "The verification ID used to create the phone auth credential is invalid.")
        if (pending.second != c.smsCode) {
            return fail("ERROR_INVALID_VERIFICATION_CODE", "The sms verification code used to create the phone auth credential is invalid.")
        }
        pendingCodes.remove(c.verificationId)
        signIn(accounts.find { it.phone == pending.first } ?: Account(newUid(), null, null, pending.first).also { accounts += it })
    }

    fun signOut() {
        currentUser = null
    }

    /** Stand-in only: forgets all accounts, pending codes and the signed-in user. */
    fun clearForTests() = synchronized(this) {
        accounts.clear()
        pendingCodes.clear()
        currentUser = null
    }

    internal fun verifyPhoneNumber(phoneNumber: String, callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) {
        val number = phoneNumber.filterNot { it in " -()" }
        if (!PHONE.matches(number)) {
            callbacks.onVerificationFailed(FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect."))
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        synchronized(this) { pendingCodes[verificationId] = number to code }
        Log.i(TAG, "SMS code for $number: $code")
        callbacks.onCodeSent(verificationId, PhoneAuthProvider.ForceResendingToken())
    }

    // Like Firebase, deleting an account needs a sign-in within the last five minutes.
    internal fun delete(user: FirebaseUser): Task<Void> = synchronized(this) {
        if (System.currentTimeMillis() - user.signedInAt > 5 * 60 * 1000L) {
            return Tasks.forException(FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication."))
        }
        accounts.removeAll { it.uid == user.uid }
        if (currentUser?.uid == user.uid) currentUser = null
        Tasks.forResult(null)
    }

    private fun signIn(account: Account): Task<AuthResult> {
        val user = FirebaseUser(this, account.uid, account.email, account.phone)
        currentUser = user
        // Results are already-completed tasks, so await() returns at once, unlike Firebase, whose
        // tasks complete later after a network call.
        return Tasks.forResult(AuthResult(user))
    }

    private fun fail(code: String, message: String): Task<AuthResult> = Tasks.forException(FirebaseAuthException(code, message))

    private fun newUid() = (1..28).map { UID_CHARS[random.nextInt(UID_CHARS.length)] }.joinToString("")

    companion object {
        private const val TAG = "FirebaseAuthStandIn"
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val PHONE = Regex("\\+[1-9]\\d{6,14}")
        private val shared by lazy { FirebaseAuth() }

        // Returns the shared instance without needing FirebaseApp, unlike Firebase, which throws
        // IllegalStateException when the default app is not initialized.
        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?, val phoneNumber: String?) {
    internal val signedInAt = System.currentTimeMillis()

    fun delete(): Task<Void> = auth.delete(this)
}

class AuthResult internal constructor(val user: FirebaseUser?)

abstract class AuthCredential internal constructor()

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthRecentLoginRequiredException(code: String, message: String) : FirebaseAuthException(code, message)
