/*
 * Handles Google sign-in for the SDK. login builds a GoogleSignInClient from a manifest client id
 * and launches the sign-in intent with request code 10001. onActivityResult copies the returned
 * account into the shared AuthManager user, then invokeCompletion sends the id token to
 * AuthPlatform for the backend login. The completion given to login is stored and used only when
 * the activity result arrives, so the host must forward onActivityResult here. Provider, type and
 * name are fixed to Google, and their setters do nothing.
 */
package com.quatebex.lfsdk.auth.entity

import android.app.Activity
import android.content.Intent

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.core.log.LogManager

internal class AuthGoogle : AuthBase {
    override fun setProvider(provider: LFSDKAuth.PlatformType) {
        // no-op
    }

    override fun getProvider(): LFSDKAuth.PlatformType {
        return provider
    }

    override fun getPlatformType(): Int {
        return provider.ordinal
    }

    override fun setPlatformType(platformType: Int) {
        // no-op
    }

    override fun getPlatformName(): String {
        return provider.name
    }

    override fun setPlatformName(name: String) {
        // no-op
    }

    private var completion: ((Int, String) -> Unit)? = null
    private val provider: LFSDKAuth.PlatformType = LFSDKAuth.PlatformType.Google


    /**
     * Tạo GoogleSignInClient với clientId từ manifest
     */
    private fun createGoogleSignInClient(activity: Activity): GoogleSignInClient {
        // This value goes to requestIdToken, so the account's idToken, which invokeCompletion
        // needs, depends on this manifest entry.
        val clientGoogleId = AuthManager.getInstance().getMetaDataValue(activity, "com.google.appId")
        LogManager.getInstance().pushLog("clientGoogleId : $clientGoogleId")

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientGoogleId)
            .requestEmail()
            .build()

        return GoogleSignIn.getClient(activity, gso)
    }


    /**
     * Parse GoogleSignInAccount vào user trong AuthManager
     */
    private fun parseProfile(account: GoogleSignInAccount) {
        val manager = AuthManager.getInstance()
        val user = manager.user

        account.apply {
            // Each field is copied only when non-null, so a null from Google leaves the value from
            // an earlier login in place.
            displayName?.let { user.name = it }
            id?.let { user.uid = it }
            email?.let { user.email = it }
            idToken?.let { user.idToken = it }
        }

        // Stores the enum name, which isValidAccessToken later compares with its string argument.
        user.provider = provider.name
    }

    override fun isValidAccessToken(provider: String): Boolean {
        // True when the stored provider matches and an idToken exists; there is no expiry check.
        return AuthManager.getInstance().user.provider == provider &&
                AuthManager.getInstance().user.idToken.isNotEmpty()
    }

    override fun clearToken() {
    }

    override fun updateToken(token: String) {
        AuthManager.getInstance().user.idToken = token
    }


    /**
     * Hàm kiểm tra thông tin user của Google
     * nếu dữ liệu hợp lệ sẽ gọi API backend để lấy dữ liệu user chuẩn
     */
    override fun invokeCompletion(completion: (Int, String) -> Unit) {
        val user = AuthManager.getInstance().user

        // Fails before any backend call, because AuthPlatform.login needs the id token.
        if (user.idToken.isEmpty()) {
            // Tương đương completion error
            completion(LFSDKAuth.ErrorCodeAuth.InvalidResponseData.code, "AuthManager.instance.getUser().idToken is empty")
            return
        }

        // gọi API backend để lấy user profile chuẩn
        AuthPlatform().login(user.idToken) { code, message ->
            completion(code, message)
        }
    }

    override fun login(activity: Activity, completion: (Int, String) -> Unit) {
        this.completion = completion
        val client = createGoogleSignInClient(activity)
        val signInIntent = client.signInIntent
        // The request code must match the check in onActivityResult, or the result is ignored and
        // the completion never runs.
        activity.startActivityForResult(signInIntent, 10001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogManager.getInstance().pushLog("[Google] onActivityResult: $resultCode requestCode: $requestCode")
        if (requestCode == 10001) { // 10001 là requestCode của Google Sign-In
            // Null intent data is handled like a failed sign-in, so it is reported as CancelLogin.
            val task = if (data != null) Auth.GoogleSignInApi.getSignInResultFromIntent(data) else null
            if (task != null && task.isSuccess) {
                val user = task.signInAccount
                LogManager.getInstance().pushLog("[Google] onActivityResult: user : $user")
                if (user != null) {
                    parseProfile(user)
                }
                // This runs even when signInAccount is null, and then relies on whatever idToken
                // the user already holds.
                completion?.let { cb ->
                    invokeCompletion(cb)
                }
            } else {
                // Đăng nhập thất bại
                completion?.invoke(
                    LFSDKAuth.ErrorCodeAuth.CancelLogin.code,
                    "Google sign in failed"
                )
            }
        }
    }

    override fun logout() {
        // signOut Google
        val activity = (AuthManager.getInstance().context as? Activity)
        activity?.let {
            LogManager.getInstance().pushLog("[AuthGoogle] logout() -> call createGoogleSignInClient.signOut()")
            createGoogleSignInClient(it).signOut()
        }
        // call server logout (nếu cần)
        AuthPlatform().logout { _, _ -> }
    }
}
