/*
 * Receives calls from page JavaScript through the JavascriptInterface methods, which the WebView
 * runs on its own thread rather than the UI thread. message reads the "type" field and routes the
 * raw string to onLoginSuccess or closeWebView. onLoginSuccess finds the tokens and user
 * identifiers through several fallbacks, saves the non-empty ones to private SharedPreferences,
 * forwards the raw JSON through reflection, then hides the overlay on the main looper. Each trace
 * call has its own catch, so a logging failure never interrupts this sequence.
 */
package com.quatebex.lfsdk.core.webview.overlay

import android.app.Activity
import android.util.Log

/**
 * JavaScript interface for WebView to communicate with the web app
 */
class WebViewJavaScriptInterface internal constructor(
    private val overlay: WebViewOverlay,
    private val activity: Activity
) {
    /**
     * Handle bridge messages in format: { type: "OnLoginSuccess", data: {...} }
     */
    @android.webkit.JavascriptInterface
    fun message(str: String) {
        // Parse the JSON to extract type
        var type = ""
        try {
            // optString returns "" when "type" is absent. Malformed JSON throws and is swallowed,
            // so type stays "" and the message is ignored.
            type = org.json.JSONObject(str).optString("type", "")
        } catch (_: Exception) {}
        
        // Logs only the type and the length, never the payload.
        Log.d("LFSDK", "WebView bridge message: type=$type, len=${str.length}")
        
        // Route based on type
        when (type) {
            "OnLoginSuccess" -> {
                // Forward to onLoginSuccess handler
                onLoginSuccess(str)
            }
            "close" -> {
                // Close the WebView
                closeWebView()
            }
        }
    }
    
    @android.webkit.JavascriptInterface
    fun closeWebView() {
        try {
            com.quatebex.lfsdk.core.log.WebTraceLogger.trace(
                hypothesisId = "H5",
                location = "WebViewJavaScriptInterface.closeWebView",
                message = "close-webview-callback",
                data = emptyMap()
            )
        } catch (_: Throwable) {}
        // Called directly on whichever thread invoked this method.
        overlay.hide()
    }
    
    @android.webkit.JavascriptInterface
    fun sendMessage(str: String) {
        // Only logs the string and takes no other action.
        Log.d("LFSDK", "WebView bridge action: $str")
    }
    
    @android.webkit.JavascriptInterface
    fun onLoginSuccess(jsonData: String) {
        // Trace the length of the received JSON
        try {
            com.quatebex.lfsdk.core.log.WebTraceLogger.trace(
                hypothesisId = "H5",
                location = "WebViewJavaScriptInterface.onLoginSuccess",
                message = "login-success-callback",
                data = mapOf("jsonDataLen" to jsonData.length)
            )
        } catch (_: Throwable) {}
        
        try {
            // Invalid JSON jumps to the outer catch, which skips storage. The Unreal callback and
            // the delayed hide below still run.
            val json = org.json.JSONObject(jsonData)
            val messageType = json.optString("type", "")
            
            // If type field exists and equals "OnLoginSuccess", unwrap from data field
            val actualJson = if (messageType == "OnLoginSuccess" && json.optJSONObject("data") != null) {
                json.getJSONObject("data")
            } else {
                json
            }
            
            try {
                com.quatebex.lfsdk.core.log.WebTraceLogger.trace(
                    hypothesisId = "H-JSON",
                    location = "WebViewJavaScriptInterface.onLoginSuccess",
                    message = "raw-json",
                    data = mapOf(
                        "jsonLen" to jsonData.length,
                        "hasStatus" to actualJson.has("status"),
                        "hasResult" to actualJson.has("result"),
                        "hasAccessToken" to actualJson.has("access_token"),
                        "hasRefreshToken" to actualJson.has("refresh_token"),
                        "keys" to actualJson.keys().asSequence().joinToString(",")
                    )
                )
            } catch (_: Throwable) {}
            
            // Extract data from unwrapped JSON
            
            // Use the result object when it carries the tokens
            val resultObject = actualJson.optJSONObject("result")
            // result is used only when it carries access_token or token_info. A result holding
            // just user_id is passed over, and the outer object is used instead.
            val dataObject = if (resultObject != null && (resultObject.has("access_token") || resultObject.has("token_info"))) {
                resultObject
            } else {
                actualJson
            }
            
            // Parse access_token and refresh_token
            var accessToken = dataObject.optString("access_token", "")
            var refreshToken = dataObject.optString("refresh_token", "")
            
            // If either token is missing, fall back to token_info
            if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                // token_info is read from the same chosen object. Each token is filled on its own,
                // and both stay "" when token_info is absent.
                val tokenInfo = dataObject.optJSONObject("token_info")
                if (accessToken.isEmpty()) {
                    accessToken = tokenInfo?.optString("access_token", "") ?: ""
                }
                if (refreshToken.isEmpty()) {
                    refreshToken = tokenInfo?.optString("refresh_token", "") ?: ""
                }
            }
            
            // These are read only from the chosen object, not from token_info.
            var userId = dataObject.optString("user_id", "")
            var userkey = dataObject.optString("userkey", "")
            
            // If user_id or userkey is missing but access_token is a JWT, try to parse it
            if ((userId.isEmpty() || userkey.isEmpty()) && accessToken.isNotEmpty()) {
                try {
                    // The second dot-separated segment is taken as the payload and decoded as
                    // URL-safe Base64. A bad decode or non-JSON payload lands in the catch below
                    // and leaves both values unchanged.
                    val parts = accessToken.split(".")
                    if (parts.size >= 2) {
                        // JWT format: header.payload.signature
                        // Decode the payload (second part)
                        val decodedBytes = android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
                        val decodedJson = String(decodedBytes, java.nio.charset.StandardCharsets.UTF_8)
                        val payloadJson = org.json.JSONObject(decodedJson)
                        
                        // Extract user_id and userkey from JWT payload
                        if (userId.isEmpty()) {
                            userId = payloadJson.optString("user_id", "")
                        }
                        if (userkey.isEmpty()) {
                            userkey = payloadJson.optString("userkey", "")
                        }
                        // Logs lengths only.
                        Log.e("LFSDK_WEB_TRACE", "Parsed from JWT: user_id len=${userId.length}, userkey len=${userkey.length}")
                    }
                } catch (e: Exception) {
                    Log.e("LFSDK_WEB_TRACE", "Failed to parse JWT: ${e.message}")
                }
            }
            
            try {
                com.quatebex.lfsdk.core.log.WebTraceLogger.trace(
                    hypothesisId = "H5",
                    location = "WebViewJavaScriptInterface.onLoginSuccess",
                    message = "parsed-tokens",
                    data = mapOf(
                        "hasResult" to (resultObject != null),
                        "accessTokenLen" to accessToken.length,
                        "refreshTokenLen" to refreshToken.length,
                        "userIdLen" to userId.length,
                        "userKeyLen" to userkey.length
                    )
                )
            } catch (_: Throwable) {}
            
            // Save to SharedPreferences
            val prefs = activity.applicationContext.getSharedPreferences("com.quatebex.lfsdk", android.content.Context.MODE_PRIVATE)
            // Only non-empty values are written, so keys for fields missing from this message keep
            // their earlier stored values.
            val editor = prefs.edit()
            if (userId.isNotEmpty()) {
                editor.putString("auth_uid", userId)
                // The same id is stored under two keys.
                editor.putString("auth_platform_uid", userId)
            }
            if (userkey.isNotEmpty()) {
                editor.putString("auth_userkey", userkey)
            }
            if (accessToken.isNotEmpty()) {
                editor.putString("auth_access_token", accessToken)
            }
            if (refreshToken.isNotEmpty()) {
                editor.putString("auth_refresh_token", refreshToken)
            }
            // Written even when every other field was empty.
            editor.putString("auth_provider", "webauth")
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply()
            
            try {
                com.quatebex.lfsdk.core.log.WebTraceLogger.trace(
                    hypothesisId = "H-SAVE",
                    location = "WebViewJavaScriptInterface.onLoginSuccess",
                    message = "saved-to-prefs",
                    data = mapOf(
                        "savedUidLen" to userId.length,
                        "savedAccessTokenLen" to accessToken.length,
                        "savedRefreshTokenLen" to refreshToken.length,
                        "savedUserKeyLen" to userkey.length
                    )
                )
            } catch (_: Throwable) {}
        } catch (e: Exception) {
            try {
                com.quatebex.lfsdk.core.log.WebTraceLogger.trace(
                    hypothesisId = "H5",
                    location = "WebViewJavaScriptInterface.onLoginSuccess",
                    message = "parse-error",
                    data = mapOf("error" to (e.message ?: "unknown"))
                )
            } catch (_: Throwable) {}
        }
        
        // Send login success callback to Unreal using reflection
        try {
            // Reflection avoids a compile-time dependency. getMethod needs a public method, and
            // invoke with a null receiver needs a static one. Any failure is only logged, so the
            // hide below still runs.
            val wrapperClass = Class.forName("com.quatebex.lfsdk.auth.plugin.PluginWrapper")
            val method = wrapperClass.getMethod("sendCallbackToUnreal", String::class.java, String::class.java)
            // Forwards the original, still-wrapped string, not the unwrapped object.
            method.invoke(null, "OnLoginSuccess", jsonData)
        } catch (e: Exception) {
            Log.e("LFSDK_WEB_TRACE", "Failed to send login success callback: ${e.message}")
        }
        
        // Hide overlay after a short delay
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Runs 500 ms later on the main thread, even when parsing failed.
            overlay.hide()
        }, 500)
    }
}
