/*
 * Keeps one signed-in AuthUser in memory for the whole process and mirrors its credentials in the
 * "com.quatebex.lfsdk" SharedPreferences file, so a session survives restarts. initSdk is expected
 * first: it stores the context, creates the Google, Facebook and Apple providers and restores any
 * cached session. Most entry points answer NotPrepared until the core build type is set and a
 * context exists. Provider logins persist the user on code 0, while auto-login, profile, terms and
 * deactivation calls go through AuthPlatform keyed by platformUid. TOTP login is only finished
 * once the host forwards onActivityResult here.
 */
package com.quatebex.lfsdk.auth.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.base.LanguageCode
import com.quatebex.lfsdk.auth.entity.AuthApple
import com.quatebex.lfsdk.auth.entity.AuthBase
import com.quatebex.lfsdk.auth.entity.AuthFacebook
import com.quatebex.lfsdk.auth.entity.AuthGoogle
import com.quatebex.lfsdk.auth.entity.AuthPlatform
import com.quatebex.lfsdk.auth.entity.AuthUser
import com.quatebex.lfsdk.auth.view.TOTPLoginActivity
import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.log.WebTraceLogger
import org.json.JSONObject
import java.util.Locale

/**
 * The private constructor means every caller shares the one instance from getInstance, and with it
 * one user, one context and one pending TOTP handler.
 */
class AuthManager private constructor() {
    companion object {
        // Lazily-initialized singleton holder
        private object Holder { val instance = AuthManager() }
        @JvmStatic
        fun getInstance(): AuthManager = Holder.instance
    }

    /**
     * Set to the Activity passed to initSdk, login or totpLogin. Every preference read and write
     * goes through it with safe calls, so while it is null those writes are skipped without error.
     */
    var context: Context? = null
        private set
    val user = AuthUser()

    /**
     * The initializer does not run the setter, so languageCode stays EN until language is assigned
     * explicitly, even on a device whose default locale is another language.
     */
    var language: String = Locale.getDefault().language
        set(value) {
            field = value
            languageCode = LanguageCode.fromLanguage(value)
        }

    var languageCode: LanguageCode = LanguageCode.EN
        private set

    private var currentAuthProvider: AuthBase? = null
    private var selectedLoginType: LFSDKAuth.PlatformType = LFSDKAuth.PlatformType.None
    /**
     * Built as a prefix plus the current milliseconds, for example "auth_1700000000000". It is
     * empty until the first login or totpLogin, and each new call replaces it.
     */
    private var currentFlowId: String = ""
    val flowId: String get() = currentFlowId

    private var authApple: AuthApple? = null
    private var authGoogle: AuthGoogle? = null
    private var authFacebook: AuthFacebook? = null
    /**
     * Created with the manager, unlike the three social providers. Token extension, profile, terms
     * and deactivation requests therefore work without initSdk having run.
     */
    private var authPlatform = AuthPlatform()
    /**
     * The totpLogin handler, until the verification page's result comes back through
     * onActivityResult.
     */
    private var totpCompletion: ((Int, String) -> Unit)? = null

    /**
     * Both conditions must hold. Because login and totpLogin assign context before calling this,
     * only the build type can fail the check on those paths.
     */
    private fun checkPrepareSdk(): Boolean {
        return CoreManager.getInstance().sdkInfo.buildType != LFSDKCore.BuildType.None && context != null
    }

    /**
     * Returns an empty string when the key is absent, when the application has no meta-data
     * bundle, or when the lookup throws. The exception is only logged.
     */
    fun getMetaDataValue(activity: Activity, metaKey: String): String {
        var key = ""
        try {
            val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            key = ai.metaData?.getString(metaKey).orEmpty()
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("Error getting meta-data: ${e.message}")
        }
        return key
    }

    /**
     * Each call replaces the three providers with new instances. A login already in flight keeps
     * its reference to the old one through currentAuthProvider.
     */
    fun initSdk(activity: Activity) {
        context = activity
        authGoogle = AuthGoogle()
        authFacebook = AuthFacebook()
        authApple = AuthApple()
        loadCachedUserInfo(activity)
        LogManager.getInstance().pushLog("AuthManager initSdk")
    }

    /**
     * Restores the session only when both uid and access token were cached. Otherwise user is left
     * as it is. Any exception while reading is logged and swallowed, so initSdk always completes.
     */
    private fun loadCachedUserInfo(activity: Activity) {
        try {
            val prefs = activity.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
            val savedUid = prefs.getString("auth_uid", "") ?: ""
            val savedPlatformUid = prefs.getString("auth_platform_uid", "") ?: ""
            val savedProvider = prefs.getString("auth_provider", "") ?: ""
            val savedAccessToken = prefs.getString("auth_access_token", "") ?: ""
            val savedRefreshToken = prefs.getString("auth_refresh_token", "") ?: ""
            val savedAgreedTerms = prefs.getBoolean("auth_agreed_terms", false)

            // Tracing is wrapped so a logger failure cannot stop the restore. Only string lengths
            // are sent, never the stored values.
            try {
                WebTraceLogger.trace("H-INIT", "AuthManager.loadCachedUserInfo", "loading-cached-user", mapOf(
                    "savedUidLen" to savedUid.length,
                    "savedPlatformUidLen" to savedPlatformUid.length,
                    "savedProviderLen" to savedProvider.length,
                    "savedAccessTokenLen" to savedAccessToken.length,
                    "savedRefreshTokenLen" to savedRefreshToken.length,
                    "savedAgreedTerms" to savedAgreedTerms
                ))
            } catch (_: Throwable) {}

            if (savedUid.isNotEmpty() && savedAccessToken.isNotEmpty()) {
                user.uid = savedUid
                // Fall back to the uid when no platform uid was cached
                user.platformUid = if (savedPlatformUid.isNotEmpty()) savedPlatformUid else savedUid
                user.provider = savedProvider
                user.accessToken = savedAccessToken
                user.refreshToken = savedRefreshToken
                user.isAgreedTerms = savedAgreedTerms

                try {
                    WebTraceLogger.trace("H-INIT", "AuthManager.loadCachedUserInfo", "user-loaded", mapOf(
                        "uidLen" to user.uid.length,
                        "platformUidLen" to user.platformUid.length,
                        "accessTokenLen" to user.accessToken.length,
                        "isLoggined" to isLoggined
                    ))
                } catch (_: Throwable) {}

                LogManager.getInstance().pushLog("AuthManager: Loaded cached user info, isLoggined=$isLoggined")
            }
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("AuthManager: Failed to load cached user info: ${e.message}")
        }
    }

    /**
     * Writes five keys but not auth_agreed_terms, which only agreeTerms sets. apply() commits in
     * the background, and nothing is written if context is null.
     */
    private fun saveLoginState() {
        val sp = context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
        sp?.edit()?.apply {
            putString("auth_uid", user.uid)
            putString("auth_platform_uid", user.platformUid)
            putString("auth_provider", user.provider)
            putString("auth_access_token", user.accessToken)
            putString("auth_refresh_token", user.refreshToken)
            apply()
        }
    }

    fun login(activity: Activity, loginType: LFSDKAuth.PlatformType, completionHandle: (Int, String) -> Unit) {
        context = activity
        selectedLoginType = loginType
        currentFlowId = "auth_" + System.currentTimeMillis()

        try { WebTraceLogger.trace("H2","AuthManager.login","login-entry", mapOf(
            "flowId" to currentFlowId,
            "loginType" to loginType.name,
            "prepared" to checkPrepareSdk(),
            "buildType" to CoreManager.getInstance().sdkInfo.buildType.name
        )) } catch (_: Throwable) {}

        // Both guards call the handler synchronously and return before any provider is touched or
        // any state is written.
        if (!checkPrepareSdk()) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Not Prepared"); return }
        if (!isSupportedLoginType(activity, loginType)) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotSupportedPlatformType.code, "Not Supported Platform Type: $loginType"); return }

        LogManager.getInstance().pushLog("Login attempt with platform: $loginType")

        // Stays false when no provider object is selected, either for Weplat, Totp and None, or
        // for Google, Facebook and Apple before initSdk has created them. The error branch below
        // then answers.
        var handled = false

        currentAuthProvider = when (loginType) {
            LFSDKAuth.PlatformType.Google -> authGoogle
            LFSDKAuth.PlatformType.Facebook -> authFacebook
            LFSDKAuth.PlatformType.Apple -> authApple
            LFSDKAuth.PlatformType.Weplat -> null
            LFSDKAuth.PlatformType.Totp -> null
            LFSDKAuth.PlatformType.None -> null
        }
        if (currentAuthProvider != null) {
            // The callback saves whatever the shared user object holds at that moment, then
            // returns it as login JSON. Failure codes and messages pass through unchanged, and
            // nothing is stored.
            currentAuthProvider!!.login(activity) { code, msg ->
                try { WebTraceLogger.trace("H2","AuthManager.login","provider-complete", mapOf(
                    "flowId" to currentFlowId,
                    "loginType" to loginType.name,
                    "code" to code,
                    "msgLen" to msg.length
                )) } catch (_: Throwable) {}

                if (code == 0) {
                    saveLoginState()
                    completionHandle(code, user.toLoginCallbackJson())
                } else {
                    completionHandle(code, msg)
                }
            }
            handled = true
        }

        // Weplat and Totp pass isSupportedLoginType but always end here with
        // NotSupportedPlatformType; TOTP sign-in goes through totpLogin instead. A social type
        // whose provider is still null reaches the else branch.
        if (!handled) {
            when (loginType) {
                LFSDKAuth.PlatformType.Weplat -> {
                    completionHandle(LFSDKAuth.ErrorCodeAuth.NotSupportedPlatformType.code, "Weplat login requires IDP first")
                }
                LFSDKAuth.PlatformType.Totp -> {
                    completionHandle(LFSDKAuth.ErrorCodeAuth.NotSupportedPlatformType.code, "TOTP login requires verification URL")
                }
                else -> {
                    completionHandle(LFSDKAuth.ErrorCodeAuth.NotSupportedPlatformType.code, "Unknown login type")
                }
            }
        }
    }

    /**
     * Only None is rejected, and the activity argument does not affect the result.
     */
    private fun isSupportedLoginType(activity: Activity, loginType: LFSDKAuth.PlatformType): Boolean {
        return when (loginType) {
            LFSDKAuth.PlatformType.Google -> true
            LFSDKAuth.PlatformType.Facebook -> true
            LFSDKAuth.PlatformType.Apple -> true
            LFSDKAuth.PlatformType.Weplat -> true
            LFSDKAuth.PlatformType.Totp -> true
            LFSDKAuth.PlatformType.None -> false
        }
    }

    /**
     * Reads the stored credentials straight from preferences rather than trusting the in-memory
     * user. The refresh token and agreed-terms flag are not reloaded here, so user keeps any
     * earlier values for them.
     */
    fun checkAutoLogin(completionHandle: (Int, String) -> Unit) {
        if (!checkPrepareSdk()) {
            completionHandle(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Not Prepared")
            return
        }

        val sp = context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
        val uid = sp?.getString("auth_uid", "")
        val platformUid = sp?.getString("auth_platform_uid", "")
        val provider = sp?.getString("auth_provider", "")
        val accessToken = sp?.getString("auth_access_token", "")

        // For example, a stored uid "u1" with no access token counts as never logged in and
        // returns NotYetLoggined, without any request being made.
        if (uid.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
            completionHandle(LFSDKAuth.ErrorCodeAuth.NotYetLoggined.code, "Not Yet Logged In")
            return
        }

        user.uid = uid
        // Falls back to the uid when no platform uid was cached, as loadCachedUserInfo does
        user.platformUid = if (!platformUid.isNullOrEmpty()) platformUid else uid
        user.provider = provider ?: ""
        user.accessToken = accessToken

        // The token is extended by platformUid.
        authPlatform.extendAccessToken(user.platformUid) { code, response ->
            if (code == 0) {
                completionHandle(0, user.toLoginCallbackJson())
            } else {
                // Preferences and memory are both wiped before the handler runs. Any call made
                // from inside the handler already sees a logged-out state and gets NotYetLoggined.
                clearLoginState()
                user.clear()
                completionHandle(LFSDKAuth.ErrorCodeAuth.InvalidAccessToken.code, "Token expired")
            }
        }
    }

    /**
     * Provider and platform sessions are ended before local state is cleared. currentAuthProvider
     * keeps its reference, so a second logout calls that provider again.
     */
    fun logout() {
        currentAuthProvider?.logout()
        authPlatform.logout()
        user.clear()
        selectedLoginType = LFSDKAuth.PlatformType.None
        clearLoginState()
        LogManager.getInstance().pushLog("User logged out")
    }

    /**
     * Removes all six keys, including the agreed-terms flag that saveLoginState never writes.
     */
    private fun clearLoginState() {
        context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)?.edit()?.apply {
            remove("auth_uid")
            remove("auth_platform_uid")
            remove("auth_provider")
            remove("auth_access_token")
            remove("auth_refresh_token")
            remove("auth_agreed_terms")
            apply()
        }
    }

    /**
     * Only uid is required here, unlike isLoggined. On success the server response is dropped and
     * the JSON is built from the in-memory user fields.
     */
    fun getMyProfile(completionHandle: (Int, String) -> Unit) {
        if (!checkPrepareSdk()) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Not Prepared"); return }
        if (user.uid.isEmpty()) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotYetLoggined.code, "Not Yet Logged In"); return }

        authPlatform.getUserInfo(user.platformUid) { code, resp ->
            if (code == 0) {
                // Strings go through JSONObject.quote, so quotes in a name such as A"B become \"
                // and the JSON stays valid. The two flags are inserted as bare true or false.
                val json = """
                    {
                        "uid": ${JSONObject.quote(user.uid)},
                        "platformUid": ${JSONObject.quote(user.platformUid)},
                        "name": ${JSONObject.quote(user.name)},
                        "email": ${JSONObject.quote(user.email)},
                        "provider": ${JSONObject.quote(user.provider)},
                        "isBlocked": ${user.blocked},
                        "isQuit": ${user.quit}
                    }
                """.trimIndent()
                completionHandle(0, json)
            } else completionHandle(code, resp)
        }
    }

    /**
     * Needs both a prepared SDK and isLoggined, so a user restored with an empty platformUid
     * cannot agree to terms.
     */
    fun agreeTerms(completionHandle: (Int, String) -> Unit) {
        try { WebTraceLogger.trace("H6","AuthManager.agreeTerms","entry", mapOf(
            "prepared" to checkPrepareSdk(),
            "isLoggined" to isLoggined,
            "platformUidLen" to user.platformUid.length
        )) } catch (_: Throwable) {}

        if (!checkPrepareSdk()) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Not Prepared"); return }
        if (!isLoggined) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotYetLoggined.code, "Not Yet Logged In"); return }

        authPlatform.agreeTerms(user.platformUid) { code, resp ->
            try { WebTraceLogger.trace("H6","AuthManager.agreeTerms","completion", mapOf(
                "code" to code,
                "messageLen" to resp.length,
                "willSetAgreedTerms" to (code==0)
            )) } catch (_: Throwable) {}

            // The flag is set in memory and preferences only on code 0. The handler receives the
            // platform's code and message either way.
            if (code == 0) {
                user.isAgreedTerms = true
                context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)?.edit()?.apply {
                    putBoolean("auth_agreed_terms", true)
                    apply()
                }
            }
            completionHandle(code, resp)
        }
    }

    /**
     * Has no prepare check. On success, logout clears the provider, user and preferences before
     * the caller hears the result.
     */
    fun deactivate(completionHandle: (Int, String) -> Unit) {
        if (!isLoggined) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotYetLoggined.code, "Not Yet Logged In"); return }
        authPlatform.deactivate(user.platformUid) { code, resp ->
            if (code == 0) logout()
            completionHandle(code, resp)
        }
    }

    /**
     * Same flow as deactivate, sent through the platform's revoke request instead.
     */
    fun deactivateRevoke(completionHandle: (Int, String) -> Unit) {
        if (!isLoggined) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotYetLoggined.code, "Not Yet Logged In"); return }
        authPlatform.deactivateRevoke(user.platformUid) { code, resp ->
            if (code == 0) logout()
            completionHandle(code, resp)
        }
    }

    /**
     * Both uid and platformUid must be non-empty. getMyProfile checks only uid.
     */
    val isLoggined: Boolean get() = user.uid.isNotEmpty() && user.platformUid.isNotEmpty()
    /**
     * Reflects only the in-memory flag, which loadCachedUserInfo restores and agreeTerms sets.
     */
    val isAgreedTerms: Boolean get() = user.isAgreedTerms

    /**
     * The host must forward every result here. A TOTP result is settled first, and every result is
     * still passed on to the current provider afterwards.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogManager.getInstance().pushLog("onActivityResult: requestCode=$requestCode resultCode=$resultCode")
        if (requestCode == TOTPLoginActivity.REQUEST_CODE_TOTP) {
            // The handler is cleared before it is invoked, so a repeated result with the same
            // request code finds null and cannot complete the flow twice.
            val completion = totpCompletion
            totpCompletion = null
            // The page cancels and fails alike with RESULT_CANCELED.
            if (resultCode == Activity.RESULT_OK) completion?.invoke(0, user.toLoginCallbackJson())
            else completion?.invoke(LFSDKAuth.ErrorCodeAuth.CancelLogin.code, "TOTP verification cancelled")
        }
        currentAuthProvider?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both the uid and the platform uid are set to userId, and the provider is set to "webauth".
     * If either the id or the token is empty, nothing changes. The agreed-terms flag is left as it
     * is.
     */
    fun setUserInfo(userId: String, accessToken: String, refreshToken: String) {
        try { WebTraceLogger.trace("H-SYNC","AuthManager.setUserInfo","sync-from-cpp", mapOf(
            "userIdLen" to userId.length,
            "accessTokenLen" to accessToken.length,
            "refreshTokenLen" to refreshToken.length
        )) } catch (_: Throwable) {}

        if (userId.isNotEmpty() && accessToken.isNotEmpty()) {
            user.uid = userId
            user.platformUid = userId
            user.accessToken = accessToken
            user.refreshToken = refreshToken
            user.provider = "webauth"

            // Uses the same keys as saveLoginState, so checkAutoLogin and loadCachedUserInfo pick
            // this session up later.
            context?.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)?.edit()?.apply {
                putString("auth_uid", userId)
                putString("auth_platform_uid", userId)
                putString("auth_provider", "webauth")
                putString("auth_access_token", accessToken)
                putString("auth_refresh_token", refreshToken)
                apply()
            }

            try { WebTraceLogger.trace("H-SYNC","AuthManager.setUserInfo","sync-complete", mapOf(
                "isLoggined" to isLoggined,
                "userUidLen" to user.uid.length,
                "userPlatformUidLen" to user.platformUid.length
            )) } catch (_: Throwable) {}

            LogManager.getInstance().pushLog("AuthManager: setUserInfo complete, isLoggined=$isLoggined")
        }
    }

    fun totpLogin(activity: Activity, verificationUrl: String, completionHandle: (Int, String) -> Unit) {
        context = activity
        selectedLoginType = LFSDKAuth.PlatformType.Totp
        currentFlowId = "totp_" + System.currentTimeMillis()

        // The handler is called here only on NotPrepared. Otherwise the activity is started with
        // the current uid, which is empty when no one is logged in, and the handler gets the
        // page's result in onActivityResult.
        if (!checkPrepareSdk()) { completionHandle(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Not Prepared"); return }
        // Stored so onActivityResult can answer later. A second totpLogin before a result arrives
        // replaces the earlier handler, and that earlier handler is never called.
        totpCompletion = completionHandle

        LogManager.getInstance().pushLog("TOTP login with URL: $verificationUrl")
        // The page gets the uid held right now. On success the caller later receives the login
        // JSON of the in-memory user, because onActivityResult reads nothing from the result
        // intent.
        TOTPLoginActivity.start(activity, verificationUrl, user.uid)
    }
}
