// Stand-in for the unavailable Firebase SDK artifact com.google.firebase:firebase-auth: its Kotlin extension.
package com.google.firebase.auth.ktx

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
