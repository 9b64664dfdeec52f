// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), which this build cannot
// fetch. The client's sign-in Intent opens the (absent) sign-in screen; the run or test that plays
// the user returns GoogleSignInAccount.toResultIntent() as that screen's result.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val id: String?, val displayName: String?, val email: String?, val idToken: String?) {
    fun toResultIntent(): Intent = Intent()
        .putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, displayName)
        .putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_ID_TOKEN, idToken)

    companion object {
        private const val EXTRA_ID = "googleSignInAccount.id"
        private const val EXTRA_NAME = "googleSignInAccount.displayName"
        private const val EXTRA_EMAIL = "googleSignInAccount.email"
        private const val EXTRA_ID_TOKEN = "googleSignInAccount.idToken"

        internal fun fromIntent(data: Intent): GoogleSignInAccount? {
            val id = data.getStringExtra(EXTRA_ID) ?: return null
            // The email and ID token come back whenever the result Intent carries them; the SDK
            // returns them only if requestEmail or requestIdToken was set in the options.
            return GoogleSignInAccount(id, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN))
        }
    }
}

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean get() = signInAccount != null
}

class GoogleSignInOptions private constructor(val serverClientId: String?, val requestsEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestsEmail = options.requestsEmail
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = apply { requestsEmail = true }
        fun build() = GoogleSignInOptions(serverClientId, requestsEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId)

    fun signOut(): Task<Void> = Tasks.forResult(null)

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
}
