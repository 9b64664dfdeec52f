/*
 * Sends the SDK's account requests (login, OTP login, logout, deactivation and its revoke, user
 * lookup, token extension and terms agreement) to a host read from the "com.quatebex.lfsdk" shared
 * preferences, and feeds the replies back into the shared AuthManager user. Each public method
 * follows the same path. It resolves the host and answers NotPrepared at once if the host is
 * empty. It then builds a JSON body that carries app_id, sends it with client id and secret
 * headers, and in the execute callback calls completion with 0 and the raw body or routes the
 * failure through errorCompletion. Calls that send a Bearer header read user.accessToken when they
 * run, so they depend on a login or user-info parse having stored a token first.
 */
package com.quatebex.lfsdk.auth.entity

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.configuration.SdkInfo
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.log.WebTraceLogger
import com.quatebex.lfsdk.core.network.NetworkManager
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

/**
 * Auth platform class for handling authentication API calls
 */
class AuthPlatform {
    /**
     * Holds the description from the most recent error handled by this instance; each failure
     * overwrites it, and the error callback receives this value.
     */
    private var errorData = ""

    /**
     * Base64 decoding function
     */
    private fun decode(str: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String(Base64.getUrlDecoder().decode(str))
        } else {
            String(android.util.Base64.decode(str, android.util.Base64.DEFAULT))
        }
    }

    /**
     * Error completion handler
     * 
     * @param data Error data JSON string
     * @param completion Callback
     */
    private fun errorCompletion(data: String?, completion: (code: Int, message: String) -> Unit) {
        // The error body is parsed by getAuthError, so a failure whose text has no "error" object
        // reaches completion as code 0 with an empty message.
        data?.also {
            val error = getAuthError(it)
            errorData = error.errorDescription ?: ""
            LogManager.getInstance().pushLog("authError : $errorData")
            completion.invoke(error.errorCode, errorData)
        }
    }

    // Get App ID
    private fun getAppId(): String {
        // Reads from the same preferences file as getHostUrl and getGameEnv; if AuthManager has no
        // context yet or "appId" is unset, the request body carries an empty app_id.
        val context = AuthManager.getInstance().context ?: return ""
        return context.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
            .getString("appId", "") ?: ""
    }

    /**
     * Expects the shape {"error":{"errorCode":401,"errorType":"...","errorDescription":"..."}},
     * which yields AuthError(401, type, description).
     */
    private fun getAuthError(errorJson: String): AuthError {
        try {
            val json = JSONObject(errorJson)
            val errorObj = json.optJSONObject("error")
            if (errorObj != null) {
                // getInt and getString throw when errorCode or errorType is missing or mistyped;
                // the catch logs this, and the default AuthError below is returned.
                // errorDescription uses optString, so its absence alone does not fail the parse.
                val code = errorObj.getInt("errorCode")
                val type = errorObj.getString("errorType")
                val desc = errorObj.optString("errorDescription")
                return AuthError(code, type, desc)
            }
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("Error parsing auth error: ${e.message}")
        }
        // Reached both when there is no "error" object and after a parse failure, so callers
        // cannot tell the two apart.
        return AuthError(0, null, null)
    }

    /**
     * Login (POST /v1/auth/login.php)
     * 
     * @param idToken ID Token
     * @param completion Callback
     */
    fun login(idToken: String, completion: (code: Int, message: String) -> Unit) {
        // Reading flowId is wrapped in a Throwable catch so that any failure inside AuthManager
        // falls back to an empty id instead of aborting the login.
        val traceId = try {
            AuthManager.getInstance().flowId
        } catch (e: Throwable) {
            ""
        }
        // Only the Auth service key is used by this class. An unset host stops the call before any
        // preference reads or network work.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }

        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        // The endpoint path is appended to the stored host as plain text, so the host must not end
        // with a slash, or the URL gets a double slash.
        val apiUrl = host + ApiEndpoints.Login.endpoint
        val requestBody = JsonObject().apply {
            addProperty("id_token", idToken)
            // Login is the only request that also sends game_env, which is read from the "gameEnv"
            // preference and may be empty.
            addProperty("app_id", getAppId())
            addProperty("game_env", getGameEnv())
        }

        // Only login attaches a trace id: flowId when it is not blank, otherwise "auth_" plus the
        // current epoch milliseconds.
        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .traceId(if (traceId.isBlank()) "auth_${System.currentTimeMillis()}" else traceId)
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret
                )
            )
            .build()

        // A reply counts as successful only when the request succeeded and the body is non-null; a
        // successful but null body goes to errorCompletion with the null error argument.
        request.execute { success, response, error ->
            if (success && response != null) {
                // parseUserInfoJsonObject catches its own exceptions, so a malformed success body
                // still reaches completion with code 0. Completion runs after the try, so an
                // exception it throws is not reported to it a second time.
                try {
                    // Parse user_info from JSON string
                    val user = AuthManager.getInstance().user
                    parseUserInfoJsonObject(response, user)
                } catch (e: Exception) {
                    errorCompletion(response, completion)
                    return@execute
                }
                // The caller receives the raw response JSON as its message and can parse it again;
                // the AuthManager user has already been updated by this point.
                completion.invoke(0, response)
            } else {
                // On failure, the error text from NetworkManager, not the response body, is what
                // gets parsed for errorCode and errorDescription.
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * OTP Login (POST /v1/auth/otp/login.php)
     * 
     * @param userId User ID
     * @param otpCode OTP Code
     * @param completion Callback
     */
    fun otpLogin(userId: String, otpCode: String, completion: (code: Int, message: String) -> Unit) {
        // OTP login mirrors login, except that it sends user_id and otp_code instead of id_token,
        // omits game_env, and sets no trace id.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val apiUrl = host + ApiEndpoints.OTPLogin.endpoint
        // userId and otpCode go into the body unchanged; no empty check happens before the request
        // is sent.
        val requestBody = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("otp_code", otpCode)
            addProperty("app_id", getAppId())
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret
                )
            )
            .build()

        // As in login, a successful reply is merged into AuthManager's current user before
        // completion is called with 0.
        request.execute { success, response, error ->
            if (success && response != null) {
                try {
                    // Parse user_info from JSON string
                    val user = AuthManager.getInstance().user
                    parseUserInfoJsonObject(response, user)
                } catch (e: Exception) {
                    errorCompletion(response, completion)
                    return@execute
                }
                completion.invoke(0, response)
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Logout (POST /v1/auth/logout.php)
     * 
     * @param completion Callback
     */
    fun logout(completion: ((code: Int, message: String) -> Unit)? = null) {
        // The completion is optional here, so when it is null the host check and the request still
        // run silently.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion?.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }

        // The user_id sent is the platformUid stored on the current user, normally set by a
        // previous parse of a login or user-info reply.
        val user = AuthManager.getInstance().user
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val apiUrl = host + ApiEndpoints.Logout.endpoint
        val requestBody = JsonObject().apply {
            addProperty("user_id", user.platformUid)
            addProperty("app_id", getAppId())
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret
                )
            )
            .build()

        // The reply is not parsed and the local user object is left unchanged, even on success.
        request.execute { success, response, error ->
            if (success) {
                // Success is reported even when the body is null, with an empty message.
                completion?.invoke(0, response ?: "")
            } else {
                // With no completion, failures are neither parsed nor logged, because
                // errorCompletion is never reached.
                completion?.let { errorCompletion(error, it) }
            }
        }
    }

    /**
     * Deactivate Account (POST /v1/auth/deactivate.php)
     * 
     * @param userId User ID to deactivate
     * @param completion Callback
     */
    fun deactivate(userId: String, completion: (code: Int, message: String) -> Unit) {
        // Unlike logout, the target user_id comes from the caller and may differ from the current
        // user, but the Bearer token is always the current user's.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }

        val apiUrl = host + ApiEndpoints.Deactivate.endpoint
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        // The user is read only for its access token; the local user state is not changed by
        // deactivation.
        val user = AuthManager.getInstance().user
        val requestBody = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("app_id", getAppId())
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        // Success depends only on the success flag, so a null body becomes an empty message and
        // nothing is parsed.
        request.execute { success, response, error ->
            if (success) {
                completion.invoke(0, response ?: "")
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Revoke Deactivation (POST /v1/auth/deactivate/revoke.php)
     * 
     * @param userId User ID to revoke deactivation
     * @param completion Callback
     */
    fun deactivateRevoke(userId: String, completion: (code: Int, message: String) -> Unit) {
        // Same request shape as deactivate, sent to the revoke endpoint with the current user's
        // Bearer token.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }

        val apiUrl = host + ApiEndpoints.DeactivateRevoke.endpoint
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val user = AuthManager.getInstance().user
        val requestBody = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("app_id", getAppId())
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        // As with deactivate, the local user is not updated on either outcome.
        request.execute { success, response, error ->
            if (success) {
                completion.invoke(0, response ?: "")
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Get User Info (GET /v1/auth/user.php)
     * 
     * @param completion Callback
     */
    fun getUserInfo(completion: (code: Int, message: String) -> Unit) {
        // Fetches the current user's profile using only the Bearer token, a GET with no body and
        // no query.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }
        // The same user object that supplies the token is the one that parseUserInfoJsonObject
        // updates in place when the reply arrives.
        val user = AuthManager.getInstance().user
        val apiUrl = host + ApiEndpoints.GetUserInfo.endpoint

        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.GET)
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        request.execute { success, response, error ->
            if (success && response != null) {
                try {
                    // Every reply is merged into the current user, overwriting fields such as
                    // accessToken if the reply carries them.
                    parseUserInfoJsonObject(response, user)
                } catch (e: Exception) {
                    errorCompletion(response, completion)
                    return@execute
                }
                completion.invoke(0, response)
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Get User Info for a given user ID (GET /v1/auth/user.php?user_id=...)
     * 
     * @param userId User ID to query
     * @param completion Callback
     */
    fun getUserInfo(userId: String, completion: (code: Int, message: String) -> Unit) {
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }
        // userId is form-encoded, so a value such as "a b&c" becomes "a+b%26c" in the query
        // string.
        val apiUrl = host + ApiEndpoints.GetUserInfo.endpoint + "?user_id=" + URLEncoder.encode(userId, "UTF-8")
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val user = AuthManager.getInstance().user

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.GET)
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        request.execute { success, response, error ->
            if (success && response != null) {
                // The raw reply is always returned to the caller, whether or not the current user
                // was updated.
                try {
                    // The response is written into the current AuthManager user only when it
                    // is the user queried.
                    if (userId == user.platformUid) parseUserInfoJsonObject(response, user)
                } catch (e: Exception) {
                    errorCompletion(response, completion)
                    return@execute
                }
                completion.invoke(0, response)
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Extend Access Token (POST /v1/auth/token/extend.php)
     * 
     * @param userId User ID to extend token for
     * @param completion Callback
     */
    fun extendAccessToken(userId: String, completion: (code: Int, message: String) -> Unit) {
        // Extends the token of the given userId while authorising with the current user's existing
        // access token.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }

        val apiUrl = host + ApiEndpoints.ExtendAccessToken.endpoint
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val user = AuthManager.getInstance().user
        // The body names the user whose token is extended; it is not checked against the current
        // user's platformUid.
        val requestBody = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("app_id", getAppId())
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        request.execute { success, response, error ->
            if (success && response != null) {
                try {
                    // Only a top-level "access_token" is read here; a token nested under "result"
                    // or "token_info" is not picked up.
                    val json = JSONObject(response)
                    val newAccessToken = json.optString("access_token", "")

                    // A missing or empty access_token keeps the old token, and completion still
                    // reports code 0.
                    if (newAccessToken.isNotEmpty()) {
                        user.accessToken = newAccessToken
                    }
                } catch (e: Exception) {
                    // Only invalid JSON reaches this path, and the same text is then parsed for an
                    // error object.
                    errorCompletion(response, completion)
                    return@execute
                }
                completion.invoke(0, response)
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Agree to Terms (POST /v1/user/policy.php)
     * 
     * @param completion Callback
     */
    fun agreeTerms(completion: (code: Int, message: String) -> Unit) {
        // Agrees to the terms on behalf of the current user, whose platformUid and token both come
        // from AuthManager.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }
        val user = AuthManager.getInstance().user
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val apiUrl = host + ApiEndpoints.AgreeTerms.endpoint

        val requestBody = JsonObject().apply {
            // If no login has filled platformUid yet, whatever default the user object holds is
            // sent as user_id.
            addProperty("user_id", user.platformUid)
            addProperty("app_id", getAppId())
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        request.execute { success, response, error ->
            if (success) {
                // This overload is the one that marks the local user as agreed; the userId
                // overload below leaves isAgreedTerms unchanged.
                user.isAgreedTerms = true
                completion.invoke(0, response ?: "")
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * Agree to Terms for a given user ID (POST /v1/user/policy.php), with trace logging
     * 
     * @param userId User ID that agrees
     * @param completion Callback
     */
    fun agreeTerms(userId: String, completion: (code: Int, message: String) -> Unit) {
        // Same request as the no-argument overload, but the target is the caller's userId, and
        // progress is reported through WebTraceLogger at three points.
        val host = getHostUrl(WeplatService.Auth)
        if (host.isEmpty()) {
            try {
                // Each trace call sits in its own Throwable catch, so a logging failure can never
                // stop the request or the callback.
                WebTraceLogger.trace("H6", "AuthPlatform.agreeTerms", "host-url-empty", emptyMap())
            } catch (e: Throwable) {
            }
            completion.invoke(LFSDKAuth.ErrorCodeAuth.NotPrepared.code, "Host URL not configured")
            return
        }
        val apiUrl = host + ApiEndpoints.AgreeTerms.endpoint
        val sdkInfo: SdkInfo = CoreManager.getInstance().sdkInfo
        val user = AuthManager.getInstance().user

        val requestBody = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("app_id", getAppId())
        }

        // The trace records lengths and a presence flag instead of the user id, token or client id
        // themselves.
        try {
            WebTraceLogger.trace(
                "H6", "AuthPlatform.agreeTerms", "api-call-start",
                mapOf(
                    "url" to apiUrl,
                    "userIdLen" to userId.length,
                    "accessTokenLen" to user.accessToken.length,
                    "hasClientId" to !sdkInfo.clientId.isNullOrEmpty()
                )
            )
        } catch (e: Throwable) {
        }

        val request = NetworkManager.Builder()
            .url(apiUrl)
            .method(NetworkManager.HttpMethod.POST)
            .body(Gson().toJson(requestBody))
            .headers(
                mapOf(
                    "Content-Type" to "application/json",
                    "X-Client-Id" to sdkInfo.clientId,
                    "X-Client-Secret" to sdkInfo.clientSecret,
                    "Authorization" to "Bearer ${user.accessToken}"
                )
            )
            .build()

        // The completion trace is written before completion runs, for both success and failure.
        request.execute { success, response, error ->
            try {
                WebTraceLogger.trace(
                    "H6", "AuthPlatform.agreeTerms", "api-call-complete",
                    mapOf(
                        "success" to success,
                        "responseLen" to (response?.length ?: 0),
                        "error" to (error ?: "")
                    )
                )
            } catch (e: Throwable) {
            }
            // Success does not depend on a non-null body, and the user's isAgreedTerms flag is not
            // set here.
            if (success) {
                completion.invoke(0, response ?: "")
            } else {
                errorCompletion(error, completion)
            }
        }
    }

    /**
     * parse user info from JSON string
     *
     * @param jsonStr The json string to parse
     * @param user The AuthUser object to populate
     */
    private fun parseUserInfoJsonObject(jsonStr: String, user: AuthUser) {
        // Any parse error is logged and swallowed, so the user keeps whatever fields were already
        // written before the failure and callers still treat the reply as successful.
        try {
            val json = JSONObject(jsonStr)
            // The payload root is "result", else "data", else the whole object, so {"data":{...}}
            // and a flat {...} are both accepted.
            val result = json.optJSONObject("result")
                ?: json.optJSONObject("data")
                ?: json
            val tokenInfo = result.optJSONObject("token_info") ?: JSONObject()
            // user_info is looked up first on the root, then inside user_infos, and finally the
            // root itself is used as the user_info object.
            val userInfos = result.optJSONObject("user_infos")
            val userInfo = result.optJSONObject("user_info")
                ?: userInfos?.optJSONObject("user_info")
                ?: result

            // Each field below defaults to the user's current value, so keys absent from a reply
            // leave earlier data in place. An empty user_id string is present but not used, so
            // platformUid stays as it was.
            val userId = userInfo.optString("user_id", userInfo.optString("platformUid", user.platformUid))
            if (userId.isNotEmpty()) {
                user.uid = userId
                user.platformUid = userId
                LogManager.getInstance().pushLog("platformUid : $userId")
            }

            // Only the integer 1 counts as true: "blocked":1 gives true, while 2 or 0 gives false.
            // A missing key keeps the current flag.
            user.blocked = userInfo.optInt("blocked", if (user.blocked) 1 else 0) == 1
            user.quit = userInfo.optInt("quit", if (user.quit) 1 else 0) == 1
            
            // A missing join_type reads as 0, and any value that matches no PlatformType.joinType
            // keeps the existing provider.
            val loginTypeInt = userInfo.optInt("join_type", 0)
            val provider = when(loginTypeInt) {
                LFSDKAuth.PlatformType.Apple.joinType -> "Apple"
                LFSDKAuth.PlatformType.Google.joinType -> "Google"
                LFSDKAuth.PlatformType.Facebook.joinType -> "Facebook"
                LFSDKAuth.PlatformType.Weplat.joinType -> "Weplat"
                LFSDKAuth.PlatformType.Totp.joinType -> "Totp"
                else -> user.provider
            }
            // An empty provider, possible only when the user's current provider is empty, is not
            // written back.
            if (provider.isNotEmpty()) {
                user.provider = provider
            }
            
            user.name = userInfo.optString("name", user.name)
            user.email = userInfo.optString("email", user.email)
            user.idToken = userInfo.optString("id_token", userInfo.optString("idToken", user.idToken))
            // Tokens prefer token_info, then user_info, then the current value; for example,
            // {"token_info":{"access_token":"t"}} sets accessToken to "t".
            user.accessToken = tokenInfo.optString("access_token", userInfo.optString("access_token", user.accessToken))
            user.refreshToken = tokenInfo.optString("refresh_token", userInfo.optString("refresh_token", user.refreshToken))
            // When user_infos exists, optInt never returns null, so the elvis branch is skipped
            // and user_info's two_factor_status is ignored even if only that one is present.
            user.twoFactorStatus = userInfos?.optInt("two_factor_status", user.twoFactorStatus)
                ?: userInfo.optInt("two_factor_status", user.twoFactorStatus)
            // login_country is read from the result root first and from user_info only when the
            // root lacks it.
            user.loginCountry = result.optString("login_country", userInfo.optString("login_country", user.loginCountry))
            
            // policy_agree accepts several types: true, 1, "1" and "TRUE" all mean agreed, while
            // "yes" or 2 mean not agreed. Only when policy_agree is absent is is_agreed_terms
            // consulted.
            val policyAgreeValue = userInfo.opt("policy_agree")
            user.isAgreedTerms = when (policyAgreeValue) {
                is Boolean -> policyAgreeValue
                is Number -> policyAgreeValue.toInt() == 1
                is String -> policyAgreeValue == "1" || policyAgreeValue.equals("true", true)
                else -> userInfo.optBoolean("is_agreed_terms", user.isAgreedTerms)
            }
            
            // The nested verification_info block is read only from user_infos; without user_infos,
            // the flat keys on user_info are used instead.
            val verificationInfo = userInfos?.optJSONObject("verification_info")
            if (verificationInfo != null) {
                user.isVerificationRequired = verificationInfo.optBoolean("required", user.isVerificationRequired)
                user.verificationWebViewUrl = verificationInfo.optString("url", user.verificationWebViewUrl)
            } else {
                // Flattened shape.
                user.isVerificationRequired = userInfo.optBoolean("is_verification_required", user.isVerificationRequired)
                user.verificationWebViewUrl = userInfo.optString("verification_webview_url", user.verificationWebViewUrl)
            }

            // Keep raw user_infos payload.
            user.userInfos = (userInfos ?: result.optJSONObject("userInfos") ?: JSONObject()).toString()
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("Error parsing user info: ${e.message}")
        }
    }
    /**
     * get app host url
     *
     * @param wepService
     */
    private fun getHostUrl(wepService: WeplatService): String {
        // Host URLs are read from the "com.quatebex.lfsdk" preferences, keyed by
        // WeplatService.serviceName. An unset context or a missing key yields "", which every
        // public call turns into NotPrepared before any request is built.
        val context = AuthManager.getInstance().context ?: return ""
        // Preference keys come from WeplatService.serviceName, so WeplatService.Auth looks up the
        // key "auth".
        val value = context.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE).getString(wepService.serviceName, "")?: ""
        // Every public call logs the resolved host, including an empty one.
        LogManager.getInstance().pushLog("getHostUrl: "+value)
        return value
    }

    /**
     * API Endpoints
     */
    enum class ApiEndpoints(val endpoint: String) {
        /**
         * Paths are appended to the host as they stand and are shown in each method's doc comment.
         */
        Login("/v1/auth/login.php"),
        Logout("/v1/auth/logout.php"),
        GetUserInfo("/v1/auth/user.php"),
        AgreeTerms("/v1/user/policy.php"),
        OTPLogin("/v1/auth/otp/login.php"),
        VerifyUserId("/v1/auth/verify/user_id.php"),
        Deactivate("/v1/auth/deactivate.php"),
        DeactivateRevoke("/v1/auth/deactivate/revoke.php"),
        ExtendAccessToken("/v1/auth/token/extend.php"),
    }

    /**
     * Read only by login; it yields an empty string without a context or the "gameEnv" preference.
     */
    private fun getGameEnv(): String {
        val context = AuthManager.getInstance().context ?: return ""
        return context.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
            .getString("gameEnv", "") ?: ""
    }

    /**
     * errorType is kept for the parsed shape, but only errorCode and errorDescription reach the
     * completion callback.
     */
    data class AuthError(
        val errorCode: Int,
        val errorType: String?,
        val errorDescription: String?
    )

    /**
     * serviceName is the preferences key that holds each service's host; only Auth is looked up in
     * this class.
     */
    enum class WeplatService(val serviceName: String) {
        Auth("auth"),
        Account("account")
    }
}
