// Stand-in for Firebase Auth, a sign-in service (not served): anonymous sign-in always succeeds
// and gives a user with a fresh uid, kept for the life of the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.stubTask
import java.util.UUID

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun signInAnonymously(): Task<AuthResult> = stubTask {
        // Every call makes a new user, whereas Firebase returns an anonymous user who is already
        // signed in.
        val user = FirebaseUser(UUID.randomUUID().toString())
        currentUser = user
        AuthResult(user)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String) {
    override fun toString() = "FirebaseUser(uid=$uid)"
}

class AuthResult internal constructor(val user: FirebaseUser)
