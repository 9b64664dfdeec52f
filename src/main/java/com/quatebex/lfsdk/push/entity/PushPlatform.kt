/*
 * Sends the push service's HTTP calls: registering the push token, reading and writing the on and
 * night status, and fetching or updating topics. Each public method joins the host URL from the
 * SDK's private preferences with an ApiEndpoints path. It builds headers from CoreManager's device
 * info and a Bearer Authorization value, then passes the request to NetworkManager with a
 * completion lambda. Results reach callers only through those callbacks, and getPushStatus and
 * setPushStatus also write isOn and isOnNight into PushManager's shared pushInfo. When PushManager
 * has no context, both the host URL and the access token come back as empty strings.
 */
package com.quatebex.lfsdk.push.entity

import android.content.Context

import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.network.NetworkManager
import com.quatebex.lfsdk.push.base.LFSDKPush
import com.quatebex.lfsdk.push.manager.PushManager

import org.json.JSONObject

import java.net.URLEncoder

class PushPlatform {

    /**
     * The serviceName is the key under which the host URL for this service is stored in the
     * "com.quatebex.lfsdk" preferences.
     */
    enum class WeplatService(val serviceName: String) {
        Push("push")
    }

    /**
     * GetPushStatus and SetPushStatus share one path, and only the HTTP method (GET in
     * getPushStatus, POST in setPushStatus) tells them apart.
     */
    enum class ApiEndpoints(val uri: String) {
        SendPushToken("/v1/push/token.php"),
        GetPushStatus("/v1/push/status.php"),
        SetPushStatus("/v1/push/status.php"),
        RequestPushTopics("/v1/push/topics.php"),
        UpdatePushTopics("/v1/push/topics/update.php")
    }

    /**
     * Returns "" when there is no context or no stored token. In getPushStatus and setPushStatus
     * that leaves an empty segment, so client "abc" with push token "p" gives "Bearer abc:::p".
     */
    private fun getAccessToken(): String {
        val app = PushManager.getInstance().context ?: return ""
        val accessToken = app.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE).getString("auth_access_token", "")
        return accessToken ?: ""
    }

    /**
     * With no stored host the URL is only the endpoint path, e.g. "/v1/push/status.php".
     */
    private fun getHostUrl(): String {
        val app = PushManager.getInstance().context ?: return ""
        val url = app.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE).getString(
            PushPlatform.WeplatService.Push.serviceName, "") ?: ""

        LogManager.getInstance().pushLog("getHostUrl: $url")
        return url
    }

    fun getPushStatus(completion: (Int, String) -> Unit) {

        val urlString = getHostUrl() + ApiEndpoints.GetPushStatus.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId
        val accessToken = getAccessToken()
        val deviceInfo = CoreManager.getInstance().deviceInfo

        val pushToken = PushManager.getInstance().pushInfo.pushToken
        // Encoding turns any ':' in the token into "%3A", so the colons used as separators in the
        // Authorization value stay unambiguous.
        val pushTokenEncode = URLEncoder.encode(pushToken, "utf-8")
        
        LogManager.getInstance().pushLog("[getPushStatus] pushToken: $pushToken")
        LogManager.getInstance().pushLog("[getPushStatus] pushTokenEncode: $pushTokenEncode")

        // Authorization is client id, access token, an empty field and the encoded push token,
        // joined by colons. For example "abc", "t" and "p" give "Bearer abc:t::p".
        val headers = mapOf(
            "Device-info" to deviceInfo.toParameters(),
            "Authorization" to "Bearer $clientId:$accessToken::$pushTokenEncode",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
        )

        val request = NetworkManager.Builder()
            .url(urlString)
            .method(NetworkManager.HttpMethod.GET)
            .headers(headers)
            .completion { success, result, error ->
                if (success && result != null) {
                    LogManager.getInstance().pushLog("[getPushStatus] Success: $result")
                    // 解析返回的推送状态数据
                    try {
                        JSONObject(result).run {
                            // A missing "status" counts as on (default 1), and a missing
                            // "night_status" counts as off (default 0). Only the value 1 maps to
                            // true.
                            PushManager.getInstance().pushInfo.isOn = optInt("status", 1) == 1
                            PushManager.getInstance().pushInfo.isOnNight = optInt("night_status", 0) == 1
                        }
                    } catch (e: Exception) {
                        // A parse failure leaves pushInfo as it was but still falls through to
                        // report success.
                        LogManager.getInstance().pushLog("[getPushStatus] Parse error: ${e.message}")
                    }
                    // Code 0 and the raw body are passed even when parsing failed, so callers get
                    // success whenever the request itself succeeded.
                    completion(0, result)
                } else {
                    LogManager.getInstance().pushLog("[getPushStatus] Error: $error")
                    // A null error message becomes "" so the callback always gets a non-null
                    // string.
                    completion(LFSDKPush.ErrorCodePush.NetworkError.code, error ?: "")
                }
            }
            .build()

        request.request()
    }

    fun requestPushTopics(completion: (List<String>) -> Unit) {

        val urlString = getHostUrl() + ApiEndpoints.RequestPushTopics.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId

        // This call sends only the client id, with no access token or push token, so it does not
        // depend on login or token registration.
        val headers = mapOf(
            "Device-info" to CoreManager.getInstance().deviceInfo.toParameters(),
            "Authorization" to "Bearer $clientId",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
        )

        val request = NetworkManager.Builder()
            .url(urlString)
            .method(NetworkManager.HttpMethod.GET)
            .headers(headers)
            .completion { success, result, error ->
                if (success && result != null) {
                    LogManager.getInstance().pushLog("[requestPushTopics] Success: $result")
                    // 解析返回的主题列表
                    try {
                        JSONObject(result).run {
                            // A missing or non-array "topics" yields null, which produces an empty
                            // list rather than an error.
                            val topicsArray = optJSONArray("topics")
                            val topics = mutableListOf<String>()
                            topicsArray?.let { array ->
                                for (i in 0..<array.length()) {
                                    // If any element cannot be read as a string, the exception
                                    // skips the rest of the loop and the catch reports an empty
                                    // list.
                                    topics.add(array.getString(i))
                                }
                            }
                            completion(topics)
                        }
                    } catch (e: Exception) {
                        LogManager.getInstance().pushLog("[requestPushTopics] Parse error: ${e.message}")
                        // Parse failures and network failures both reach the caller as an empty
                        // list, the same as a server that lists no topics.
                        completion(emptyList())
                    }
                } else {
                    LogManager.getInstance().pushLog("[requestPushTopics] Error: $error")
                    completion(emptyList())
                }
            }
            .build()

        request.request()
    }

    fun sendPushToken(completion: (Int) -> Unit) {
        val urlString = getHostUrl() + ApiEndpoints.SendPushToken.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId
        val accessToken = getAccessToken()
        val deviceInfo = CoreManager.getInstance().deviceInfo
        val pushToken = PushManager.getInstance().pushInfo.pushToken
        // Falls back to the device language when PushManager reports an empty one.
        var language = PushManager.getInstance().getLanguage()
        if (language.isEmpty()) {
            language = deviceInfo.language
        }

        val headers = mapOf(
            "Device-info" to deviceInfo.toParameters(),
            "Authorization" to if (accessToken.isNotEmpty()) "Bearer $clientId:$accessToken" else "Bearer $clientId",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
        )

        val requestBody = JSONObject()
        // The OS type is sent as the string "1". The push token goes raw into the JSON body,
        // unlike the URL-encoded copy used in headers elsewhere.
        requestBody.put("platform_os_type", "1")
        requestBody.put("language", language)
        requestBody.put("token", pushToken)

        LogManager.getInstance().pushLog("[sendPushToken] requestBody: $requestBody")

        val request = NetworkManager.Builder()
            .url(urlString)
            .method(NetworkManager.HttpMethod.POST)
            .headers(headers)
            .body(requestBody.toString())
            .completion { success, result, error ->
                if (success) {
                    LogManager.getInstance().pushLog("[sendPushToken] Success: $result")
                    completion(0)
                } else {
                    LogManager.getInstance().pushLog("[sendPushToken] Error: $error")
                    completion(LFSDKPush.ErrorCodePush.NetworkError.code)
                }
            }
            .build()
        request.request()
    }

    fun setPushStatus(isOn: Boolean, isOnNight: Boolean, completion: (Int) -> Unit) {
        val urlString = getHostUrl() + ApiEndpoints.SetPushStatus.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId
        val accessToken = getAccessToken()
        val deviceInfo = CoreManager.getInstance().deviceInfo
        val pushToken = PushManager.getInstance().pushInfo.pushToken
        val token = URLEncoder.encode(pushToken, "utf-8")

        val headers = mapOf(
            "Device-info" to deviceInfo.toParameters(),
            "Authorization" to "Bearer $clientId:$accessToken::$token",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
        )

        val requestBody = JSONObject()
        // Flags go out as 1 or 0, the same encoding getPushStatus reads back.
        requestBody.put("status", if (isOn) 1 else 0)
        requestBody.put("night_status", if (isOnNight) 1 else 0)

        LogManager.getInstance().pushLog("[setPushStatus] requestBody: $requestBody")

        val request = NetworkManager.Builder()
            .url(urlString)
            .method(NetworkManager.HttpMethod.POST)
            .headers(headers)
            .body(requestBody.toString())
            .completion { success, result, error ->
                if (success) {
                    LogManager.getInstance().pushLog("[setPushStatus] Success: $result")
                    // Local state changes only after the server accepts the change, so a failed
                    // request leaves pushInfo untouched.
                    PushManager.getInstance().pushInfo.isOn = isOn
                    PushManager.getInstance().pushInfo.isOnNight = isOnNight
                    completion(0)
                } else {
                    LogManager.getInstance().pushLog("[setPushStatus] Error: $error")
                    completion(LFSDKPush.ErrorCodePush.NetworkError.code)
                }
            }
            .build()
        request.request()
    }

    fun updatePushTopics(completion: (Int) -> Unit) {
        val urlString = getHostUrl() + ApiEndpoints.UpdatePushTopics.uri
        val clientId = CoreManager.getInstance().sdkInfo.clientId
        val deviceInfo = CoreManager.getInstance().deviceInfo
        // Sets the language on deviceInfo before toParameters runs, so the Device-info header
        // carries PushManager's language as is, with no device-language fallback as in
        // sendPushToken.
        deviceInfo.language = PushManager.getInstance().getLanguage()

        val pushToken = PushManager.getInstance().pushInfo.pushToken
        val token = URLEncoder.encode(pushToken, "utf-8")
        // No access token is sent, so the value keeps an empty field between the colons, e.g.
        // "Bearer abc:::p" for client "abc" and push token "p".
        val headers = mapOf(
            "Device-info" to deviceInfo.toParameters(),
            "Authorization" to "Bearer $clientId:::$token",
            "Content-Type" to "application/json",
            "Accept-Charset" to "utf-8",
        )

        LogManager.getInstance().pushLog("[updatePushTopics] pushToken: $pushToken")

        // This POST carries no body, so the server gets only the headers, including the language
        // in Device-info and the push token in Authorization.
        val request = NetworkManager.Builder()
            .url(urlString)
            .method(NetworkManager.HttpMethod.POST)
            .headers(headers)
            .completion { success, result, error ->
                if (success) {
                    LogManager.getInstance().pushLog("[updatePushTopics] Success: $result")
                    completion(0)
                } else {
                    LogManager.getInstance().pushLog("[updatePushTopics] Error: $error")
                    // Every failure maps to the network error code, and the error text is only
                    // logged, never passed to the caller.
                    completion(LFSDKPush.ErrorCodePush.NetworkError.code)
                }
            }
            .build()
        request.request()
    }
}
