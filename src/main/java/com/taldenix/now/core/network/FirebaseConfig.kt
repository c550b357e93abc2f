/*
 * Gives the app one FirebaseAuth and one FirebaseFirestore instance, each fetched on first access
 * and then reused.
 */
package com.taldenix.now.core.network

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object FirebaseConfig {
    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    val firestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
}
