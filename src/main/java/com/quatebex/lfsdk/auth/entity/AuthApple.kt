/*
 * Signs a user in with Apple through Firebase's OAuth provider and copies the Firebase user's
 * profile and ID token into the shared AuthManager user. It then hands that token to AuthPlatform
 * for the SDK's own login. login either resumes a pending Firebase sign-in or starts the
 * activity-based flow, and both success paths run parseProfile and then invokeCompletion. Results
 * reach the caller as a code and message, with 0 meaning success. logout signs out of Firebase and
 * then ends the platform session, discarding that result.
 */
package com.quatebex.lfsdk.auth.entity

import android.app.Activity
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.core.log.LogManager

class AuthApple: AuthBase {

    private var _provider = LFSDKAuth.PlatformType.Apple
    /**
     * Holds Apple's ordinal, 2, which happens to equal its joinType of 2.
     */
    private var _platformType = _provider.ordinal
    private var _platformName = "Apple"
    /**
     * Receives the callback passed to the most recent login call.
     */
    private var completion: ((code: Int, message: String) -> Unit)? = null

    override fun getProvider(): LFSDKAuth.PlatformType = _provider
    override fun setProvider(provider: LFSDKAuth.PlatformType) { _provider = provider }

    override fun getPlatformType(): Int = _platformType
    override fun setPlatformType(platformType: Int) { _platformType = platformType }

    override fun getPlatformName(): String = _platformName
    override fun setPlatformName(name: String) { _platformName = name }

    override fun updateToken(token: String) {
    }

    /**
     * The outcome depends on the stored state. An empty idToken gives InvalidIdToken. If a
     * Firebase user is signed in and a platform session is held, the result is 0 with no server
     * call. Otherwise the stored idToken is sent to AuthPlatform.
     */
    override fun invokeCompletion(completion: (code: Int, message: String) -> Unit) {
        val user = AuthManager.getInstance().user
        if (user.idToken.isNotEmpty()){
            if (isValidAccessToken("Apple") && AuthManager.getInstance().isLoggined) {
                completion(0, "")
            } else {
                AuthPlatform().login(user.idToken) { code: Int, message: String ->
                    completion(code, message)
                }
            }
        }
        else {
            completion(LFSDKAuth.ErrorCodeAuth.InvalidIdToken.code, "")
        }
    }

    override fun clearToken() {
    }

    /**
     * Ignores provider and returns true whenever any Firebase user is signed in, whichever
     * provider signed that user in.
     */
    override fun isValidAccessToken(provider: String): Boolean {
        val firebaseAuth = FirebaseAuth.getInstance()
        return firebaseAuth.currentUser != null
    }

    private fun parseProfile(user: FirebaseUser, then: () -> Unit){
        val authUser = AuthManager.getInstance().user
        authUser.uid = user.uid
        authUser.name = user.displayName ?: ""
        authUser.email = user.email ?: ""
        authUser.provider = "Apple"
        // The token arrives asynchronously after parseProfile returns; then runs once it has. A
        // failure leaves authUser.idToken unchanged.
        user.getIdToken(false).addOnCompleteListener {
            if (it.isSuccessful) {
                // A missing token stores an empty string, which invokeCompletion then reports as
                // InvalidIdToken.
                authUser.idToken = it.result?.token ?: ""
                LogManager.getInstance().pushLog("[Apple] Got ID token")
            }
            then()
        }
    }

    override fun login(activity: Activity, completion: (code: Int, message: String) -> Unit) {
        this.completion = completion
        val firebaseAuth = FirebaseAuth.getInstance()
        val provider = OAuthProvider.newBuilder("apple.com")
            .setScopes(listOf("email", "name")).build()
        // 有無pending（OAuthProviderを使用してユーザーをすでにサインインさせようとしているかどうか）
        val pending = firebaseAuth.pendingAuthResult
        if (pending != null) {
            pending
                .addOnSuccessListener { authResult ->
                    LogManager.getInstance().pushLog("[Apple] checkPending:onSuccess: $authResult")
                    // If the result carries no user, invokeCompletion runs on whatever idToken
                    // AuthManager already holds.
                    authResult.user?.let { parseProfile(it) { invokeCompletion(completion) } } ?: invokeCompletion(completion)
                }
                .addOnFailureListener { e ->
                    LogManager.getInstance().pushLog("[Apple] checkPending:onFailure: $e")
                    // Every failure to resume a pending sign-in maps to LoginError, code 1010.
                    completion(LFSDKAuth.ErrorCodeAuth.LoginError.code, e.message ?: "")
                }
        } else {
            firebaseAuth.startActivityForSignInWithProvider(activity, provider)
                .addOnSuccessListener { authResult ->
                    LogManager.getInstance().pushLog("[Apple] activitySignIn:onSuccess: ${authResult.user}")
                    authResult.user?.let { parseProfile(it) { invokeCompletion(completion) } } ?: invokeCompletion(completion)
                }
                .addOnFailureListener { e ->
                    LogManager.getInstance().pushLog("[Apple] activitySignIn:onFailure: $e")
                    // Cancellation is recognised only from the message text: a message containing
                    // "canceled by the user" gives CancelLogin (1001), and any other failure gives
                    // InvalidResponseData (1005).
                    completion(if (e.message?.contains("canceled by the user") == true) LFSDKAuth.ErrorCodeAuth.CancelLogin.code else LFSDKAuth.ErrorCodeAuth.InvalidResponseData.code, e.message ?: "")
                }
        }
    }

    override fun logout() {
        FirebaseAuth.getInstance().signOut()
        // The platform logout callback ignores its result.
        AuthPlatform().logout(completion = {code, message -> })
    }

    /**
     * Does nothing, because the Firebase flow reports back through the Task listeners attached in
     * login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
