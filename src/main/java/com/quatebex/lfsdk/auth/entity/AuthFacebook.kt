package com.quatebex.lfsdk.auth.entity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.core.log.LogManager

/**
 * Facebook login: once the SDK callback reports success, the profile is fetched and stored in the
 * AuthManager user, then invokeCompletion exchanges a token through AuthPlatform.
 */
internal class AuthFacebook : AuthBase {

    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    // References kept until the login callbacks complete.
    private var activity: Activity? = null
    /**
     * Kept because the profile callback runs later and reads completion from this field; if it is
     * null there, an empty lambda is used and the result is dropped.
     */
    private var completion: ((Int, String) -> Unit)? = null

    // Basic info exposed by AuthBase
    private var _provider: LFSDKAuth.PlatformType = LFSDKAuth.PlatformType.Facebook
    private var _platformType: Int = LFSDKAuth.PlatformType.Facebook.ordinal
    private var _platformName: String = "Facebook"

    override fun setProvider(provider: LFSDKAuth.PlatformType) {
        this._provider = provider
    }

    override fun getProvider(): LFSDKAuth.PlatformType = _provider

    override fun getPlatformType(): Int = _platformType

    override fun setPlatformType(platformType: Int) {
        this._platformType = platformType
    }

    override fun getPlatformName(): String = _platformName

    override fun setPlatformName(name: String) {
        this._platformName = name
    }

    /**
     * Invoke the login completion logic:
     * - If user has idToken (non-empty) -> validate via isValidAccessToken(provider = "Facebook")
     *   - If valid -> call completion(0, "")
     *   - If not valid -> call AuthPlatform().login(idToken) and forward result
     * - If idToken empty but accessToken present -> treat accessToken as idToken and attempt AuthPlatform login
     * - Otherwise -> completion(InvalidIdToken, "")
     */
    override fun invokeCompletion(completion: ((Int, String) -> Unit)) {
        val user = AuthManager.getInstance().user

        val idToken = user.idToken
        if (idToken.isNotEmpty()) {
            // there is an idToken stored; check validity using provider name
            val isValid = isValidAccessToken("Facebook")
            if (isValid) {
                completion(0, "")
            } else {
                AuthPlatform().login(idToken) { code, message ->
                    completion(code, message)
                }
            }
            return
        }

        // If idToken empty, try accessToken
        val accessToken = user.accessToken
        // On first login getMyProfile stores only accessToken, so idToken is empty here; copying
        // it into idToken makes later calls take the branch above.
        if (accessToken.isNotEmpty()) {
            // use the accessToken as idToken
            user.idToken = accessToken
            AuthPlatform().login(user.idToken) { code, message ->
                completion(code, message)
            }
            return
        }

        // default fallback
        completion(LFSDKAuth.ErrorCodeAuth.InvalidIdToken.code, "")
    }

    /**
     * Checks whether the current Facebook access token exists and is not expired.
     */
    override fun isValidAccessToken(provider: String): Boolean {
        // Returns false when there is no current token.
        val token = AccessToken.getCurrentAccessToken() ?: return false
        return !token.isExpired
    }

    /**
     * Start the Facebook login flow with the "public_profile" and "email" permissions.
     */
    override fun login(activity: Activity, completion: ((Int, String) -> Unit)) {
        this.activity = activity
        this.completion = completion

        // register callback to LoginManager to capture result
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // Completion is not called here; success is reported only after the profile request
            // finishes, through getMyProfile.
            override fun onSuccess(loginResult: LoginResult) {
                // Obtained AccessToken
                LogManager.getInstance().pushLog("[Facebook] Login success")
                val accessToken = loginResult.accessToken

                // Retrieve profile via GraphRequest
                getMyProfile(accessToken)
            }

            override fun onCancel() {
                LogManager.getInstance().pushLog("[Facebook] Login cancelled")
                completion(LFSDKAuth.ErrorCodeAuth.CancelLogin.code, "Login cancelled")
            }

            override fun onError(error: FacebookException) {
                LogManager.getInstance().pushLog("[Facebook] Login error: ${error.message}")
                completion(LFSDKAuth.ErrorCodeAuth.LoginError.code, error.message ?: "Unknown error")
            }
        })

        // Request basic permissions (public_profile, email)
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    /**
     * Internal: issue GraphRequest to get profile info, fill AuthManager user, then call invokeCompletion.
     */
    private fun getMyProfile(accessToken: AccessToken) {
        val request = GraphRequest.newMeRequest(accessToken) { jsonObject, _ ->
            try {
                // jsonObject is JSONObject
                LogManager.getInstance().pushLog("[Facebook] Profile response: $jsonObject")
                val user = AuthManager.getInstance().user
                // A missing key yields an empty string, and a null response sets uid, name and
                // email all to empty strings.
                val name = jsonObject?.optString("name") ?: ""
                val email = jsonObject?.optString("email") ?: ""
                val id = jsonObject?.optString("id") ?: ""

                user.uid = id
                user.name = name
                user.email = email
                // invokeCompletion falls back to this value when no idToken is stored.
                user.accessToken = accessToken.token
                user.provider = "Facebook"

                LogManager.getInstance().pushLog("[Facebook] name: $name, email: $email, id: $id")

                // call invokeCompletion
                invokeCompletion(completion ?: { _, _ -> })
            } catch (e: Exception) {
                LogManager.getInstance().pushLog("[Facebook] Profile error: ${e.message}")
                completion?.invoke(LFSDKAuth.ErrorCodeAuth.InvalidResponseData.code, e.message ?: "")
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * No-op.
     */
    override fun clearToken() {
    }

    /**
     * No-op.
     */
    override fun updateToken(token: String) {
    }

    /**
     * Logout: clear the local Facebook login and log out on the platform side.
     */
    override fun logout() {
        // Logout from Facebook SDK
        LoginManager.getInstance().logOut()

        // The result is ignored; logout returns without waiting for the platform call.
        AuthPlatform().logout { _, _ ->
            // ignore result
        }
    }

    /**
     * When framework receives onActivityResult we forward to Facebook's CallbackManager so it can
     * report success/cancel/error to our registered callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // pass results to Facebook callbackManager
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
