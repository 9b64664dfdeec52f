// Stand-in for the Facebook SDK's login classes (com.facebook.login): LoginManager, LoginResult.
// logInWithReadPermissions opens the (absent) login screen for a result; the run or test that plays
// the user returns LoginManager.resultIntent(...) as that screen's result, or RESULT_CANCELED, and
// the host forwards it to the CallbackManager.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import org.json.JSONObject

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    /** Registers the callback that gets the login's outcome. */
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        // The callbackManager is ignored: every CallbackManager delivers to this one stored
        // callback, while the SDK ties the callback to the manager given.
        this.callback = callback
    }

    /** Opens the login screen for the given read permissions. */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        activity.startActivityForResult(Intent(ACTION_LOGIN).putExtra("permissions", ArrayList(permissions)), REQUEST_CODE)
    }

    /** Logs out: forgets the current access token. */
    fun logOut() {
        AccessToken.set(null)
    }

    internal fun deliver(resultCode: Int, data: Intent?): Boolean {
        val callback = callback ?: return false
        val token = data?.getStringExtra(EXTRA_TOKEN)
        when {
            resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
            resultCode != Activity.RESULT_OK || token == null -> callback.onError(FacebookException("Login failed"))
            else -> {
                val userId = data.getStringExtra(EXTRA_USER_ID) ?: ""
                // The token always expires an hour from now; the SDK takes the expiry from the
                // login result.
                val accessToken = AccessToken(token, userId, System.currentTimeMillis() + 60 * 60 * 1000L)
                GraphRequest.profiles[token] = JSONObject().put("id", userId)
                    .put("name", data.getStringExtra(EXTRA_NAME)).put("email", data.getStringExtra(EXTRA_EMAIL))
                AccessToken.set(accessToken)
                callback.onSuccess(LoginResult(accessToken))
            }
        }
        return true
    }

    companion object {
        const val REQUEST_CODE = 64206
        const val ACTION_LOGIN = "com.facebook.LOGIN"
        private const val EXTRA_TOKEN = "facebook.accessToken"
        private const val EXTRA_USER_ID = "facebook.userId"
        private const val EXTRA_NAME = "facebook.name"
        private const val EXTRA_EMAIL = "facebook.email"
        private val instance = LoginManager()

        /** The LoginManager. */
        fun getInstance(): LoginManager = instance

        /** The login screen's result for a user who signed in. */
        fun resultIntent(accessToken: String, userId: String, name: String?, email: String?): Intent = Intent()
            .putExtra(EXTRA_TOKEN, accessToken).putExtra(EXTRA_USER_ID, userId)
            .putExtra(EXTRA_NAME, name).putExtra(EXTRA_EMAIL, email)
    }
}
