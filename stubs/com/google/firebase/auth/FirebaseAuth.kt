// Stand-in for Firebase Auth (com.google.firebase.auth), which this build cannot fetch.
// A provider sign-in returns a pending task; the run or test that plays the user completes it
// through pendingSignIn with the signed-in user, or fails it. The user then stays signed in.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String, val displayName: String?, val email: String?, private val idToken: String) {
    /**
     * forceRefresh is ignored and the same token always comes back; Firebase fetches a fresh one
     * when it is true.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser?)

class OAuthProvider private constructor(val providerId: String, val scopes: List<String>) {
    class Builder internal constructor(private val providerId: String) {
        private var scopes: List<String> = emptyList()
        fun setScopes(scopes: List<String>) = apply { this.scopes = scopes }
        fun build() = OAuthProvider(providerId, scopes)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}

class FirebaseAuth private constructor() {
    /**
     * Held in memory only; Firebase Auth keeps the signed-in user across app restarts.
     */
    var currentUser: FirebaseUser? = null
        private set

    /** The sign-in that waits for the user, until it is completed or failed. */
    var pendingSignIn: TaskCompletionSource<AuthResult>? = null
        private set

    /** A sign-in started before and not finished yet, as the real SDK keeps across activities. */
    val pendingAuthResult: Task<AuthResult>?
        get() = pendingSignIn?.task?.takeIf { !it.isComplete }

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        pendingSignIn = source
        return source.task.addOnSuccessListener { currentUser = it.user }
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
