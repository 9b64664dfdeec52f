/*
 * Bridges an Unreal Engine host to the SDK's CoreManager singleton. Static JVM entry points turn
 * integer codes into LFSDKCore enums, forward each call to CoreManager, and send asynchronous
 * results back through a named native callback. The native library is loaded once, in the object's
 * initializer, and the resulting flag decides whether sendCallbackToUnreal calls into JNI or only
 * writes a log entry. initSdk and setBuildType wrap their CoreManager calls so that a thrown error
 * becomes a fail callback carrying a small JSON payload from failJson. The remaining methods pass
 * values through or show UI on the activity's thread.
 */
package com.quatebex.lfsdk.core.plugin

import android.app.Activity
import android.app.AlertDialog
import android.util.Log

import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.log.WebTraceLogger

/**
 * Plugin Wrapper
 */
object PluginWrapper {

    // Whether the native library has been loaded
    private var isNativeLibLoaded = false

    /**
     * Runs once, on first access to the object, so any first call, including sendCallbackToUnreal,
     * triggers loading; the flag stays false if neither library name links.
     */
    init {
        try {
            // "UE4" is tried only when this throws UnsatisfiedLinkError; any other exception from
            // the first attempt skips the fallback and leaves the flag false.
            System.loadLibrary("Unreal")
            isNativeLibLoaded = true
        } catch (_: UnsatisfiedLinkError) {
            try {
                System.loadLibrary("UE4")
                isNativeLibLoaded = true
            } catch (_: UnsatisfiedLinkError) {
                isNativeLibLoaded = false
            }
        } catch (_: Exception) {
            isNativeLibLoaded = false
        }
    }

    /**
     * Call back Unreal
     */
    @JvmStatic
    external fun callbackMessageUnreal(name: String, message: String)

    /**
     * Send callback to Unreal (safe, won't crash if native lib not loaded)
     */
    @JvmStatic
    fun sendCallbackToUnreal(name: String, message: String) {
        // Without the library the external call would throw UnsatisfiedLinkError, so the name and
        // message go to LogManager instead.
        if (isNativeLibLoaded) {
            try {
                callbackMessageUnreal(name, message)
            } catch (e: Throwable) {
                LogManager.getInstance().pushLog("JNI callback failed: ${e.message}")
            }
        } else {
            LogManager.getInstance().pushLog("Callback: $name -> $message")
        }
    }

    /**
     * Escape a string for safe JSON embedding (backslash + double-quote).
     */
    private fun escapeJson(value: String): String {
        // Backslashes must be escaped before quotes, or the backslash added in front of each quote
        // would be doubled; for example a"b\c becomes a\"b\\c. Newlines and other control
        // characters are left as they are.
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
    }

    /**
     * Build a minimal error JSON `{"code": <code>, "message": "<message>"}`.
     */
    private fun failJson(code: Int, message: String): String {
        // For example, failJson(7, "x") yields {"code": 7, "message": "x"}.
        return "{\"code\": $code, \"message\": \"${escapeJson(message)}\"}"
    }

    /**
     * Initialize the SDK, supporting full initialization parameters passed from the Unreal Engine.
     *
     * Writes debug lines to a crash log file and logcat to trace the UE4→JNI→Kotlin path.
     */
    @JvmStatic
    fun initSdk(
        activity: Activity,
        clientId: String,
        clientSecret: String,
        buildType: Int,
        debugMode: Boolean,
        appId: String,
        appVersion: String,
        gameEnv: String,
        screenOrientation: Int
    ) {
        // UE4 → JNI → Kotlin entry
        try {
            // The trace is guarded separately and swallows any Throwable, so a tracing failure
            // never stops initialization.
            WebTraceLogger.installContext(activity.applicationContext)
            WebTraceLogger.trace("H0", "Core.PluginWrapper.initSdk", "entry",
                mapOf("clientIdLen" to clientId.length,
                      "buildType" to buildType,
                      "appIdLen" to appId.length,
                      "gameEnv" to gameEnv))
        } catch (_: Throwable) {}

        // DEBUG: File-based crash log
        try {
            // FileWriter opens in append mode, so entries pile up across launches; any IO failure,
            // such as a missing directory or permission, is ignored.
            val logFile = java.io.File("/sdcard/Android/data/org.example.game/files/debug_crash.log")
            java.io.FileWriter(logFile, true).use { it.append("[${System.currentTimeMillis()}] PluginWrapper.initSdk ENTRY - clientId=$clientId, buildType=$buildType, appId=$appId\n") }
        } catch (_: Exception) {}

        // This try catches only what is thrown before CoreManager.initSdk returns; a callback that
        // CoreManager invokes later, on its own, is outside its reach.
        try {
            // Convert integer parameters to the corresponding enums
            val buildTypeEnum = when (buildType) {
                // An integer that matches none of the four codes maps to BuildType.None instead of
                // failing.
                LFSDKCore.BuildType.Dev.code -> LFSDKCore.BuildType.Dev
                LFSDKCore.BuildType.Staging.code -> LFSDKCore.BuildType.Staging
                LFSDKCore.BuildType.Production.code -> LFSDKCore.BuildType.Production
                LFSDKCore.BuildType.Alpha.code -> LFSDKCore.BuildType.Alpha
                else -> LFSDKCore.BuildType.None
            }

            val screenOrientationEnum = when (screenOrientation) {
                // Any code other than Portrait's or Landscape's falls back to Auto.
                LFSDKCore.ScreenOrientation.Portrait.code -> LFSDKCore.ScreenOrientation.Portrait
                LFSDKCore.ScreenOrientation.Landscape.code -> LFSDKCore.ScreenOrientation.Landscape
                else -> LFSDKCore.ScreenOrientation.Auto
            }

            // DEBUG: Before calling CoreManager.initSdk
            try {
                val logFile = java.io.File("/sdcard/Android/data/org.example.game/files/debug_crash.log")
                java.io.FileWriter(logFile, true).use { it.append("[${System.currentTimeMillis()}] PluginWrapper.initSdk BEFORE CoreManager.initSdk\n") }
            } catch (_: Exception) {}

            // try/catch at init level reports failures to Unreal instead of letting them propagate.
            CoreManager.getInstance().initSdk(
                activity.applicationContext, clientId, clientSecret, buildTypeEnum,
                debugMode, appId, appVersion, gameEnv, screenOrientationEnum
            ) { resultCode: Int, message: String ->
                // DEBUG: Callback invoked
                try {
                    val logFile = java.io.File("/sdcard/Android/data/org.example.game/files/debug_crash.log")
                    java.io.FileWriter(logFile, true).use { it.append("[${System.currentTimeMillis()}] PluginWrapper.initSdk completion callback - code=$resultCode, message=$message\n") }
                } catch (_: Exception) {}

                // Both branches send the bare numeric code as text, while the catch block sends a
                // JSON object, so Unreal can receive either shape under OnSdkInitFail.
                if (resultCode == LFSDKCore.ResultCode.Success.code) {
                    // DEBUG: Before sending OnSdkInitSuccess
                    try {
                        val logFile = java.io.File("/sdcard/Android/data/org.example.game/files/debug_crash.log")
                        java.io.FileWriter(logFile, true).use { it.append("[${System.currentTimeMillis()}] PluginWrapper.initSdk BEFORE sendCallbackToUnreal OnSdkInitSuccess\n") }
                    } catch (_: Exception) {}
                    sendCallbackToUnreal("OnSdkInitSuccess", resultCode.toString())
                } else {
                    // DEBUG: Before sending OnSdkInitFail
                    try {
                        val logFile = java.io.File("/sdcard/Android/data/org.example.game/files/debug_crash.log")
                        java.io.FileWriter(logFile, true).use { it.append("[${System.currentTimeMillis()}] PluginWrapper.initSdk BEFORE sendCallbackToUnreal OnSdkInitFail\n") }
                    } catch (_: Exception) {}
                    sendCallbackToUnreal("OnSdkInitFail", resultCode.toString())
                }
            }
        } catch (e: Throwable) {
            // DEBUG: Exception caught
            try {
                val logFile = java.io.File("/sdcard/Android/data/org.example.game/files/debug_crash.log")
                java.io.FileWriter(logFile, true).use { it.append("[${System.currentTimeMillis()}] PluginWrapper.initSdk EXCEPTION: ${e.message}\n${e.stackTraceToString()}\n") }
            } catch (_: Exception) {}
            // The failure goes to logcat, then LogManager, then Unreal; Unreal receives only the
            // simple class name, not the exception message.
            Log.e("LFSDK", "PluginWrapper.initSdk failed", e)
            LogManager.getInstance().pushLog("initSdk failed: ${e.javaClass.name}: ${e.message}")
            sendCallbackToUnreal(
                "OnSdkInitFail",
                failJson(LFSDKCore.ResultCode.UnknownError.code, "initSdk failed: ${e.javaClass.simpleName}")
            )
        }
    }

    /**
     * Get version information
     */
    @JvmStatic
    fun getVersion(): String {
        return CoreManager.getInstance().version
    }

    /**
     * Get device information
     */
    @JvmStatic
    fun getDeviceInfo(): String {
        return CoreManager.getInstance().deviceInfo.toString()
    }

    /**
     * Get SDK information
     */
    @JvmStatic
    fun getSdkInfo(): String {
        // Builds JSON by hand: buildType is the enum name, debugMode is an unquoted boolean, and
        // the other fields are inserted without escapeJson, for example
        // {"clientId":"abc","buildType":"Dev","debugMode":true,"hostUrl":"h"}.
        return CoreManager.getInstance().sdkInfo.run {
            "{\"clientId\":\"${clientId}\",\"buildType\":\"${buildType.name}\",\"debugMode\":${debugMode},\"hostUrl\":\"${hostUrl}\"}"
        }
    }

    /**
     * Set BuildType and report the result to Unreal.
     */
    @JvmStatic
    fun setBuildType(buildType: Int) {
        // Uses the same mapping as initSdk; an unrecognised code still reaches CoreManager as
        // None, and its callback reports the outcome.
        val buildTypeEnum = when (buildType) {
            LFSDKCore.BuildType.Dev.code -> LFSDKCore.BuildType.Dev
            LFSDKCore.BuildType.Staging.code -> LFSDKCore.BuildType.Staging
            LFSDKCore.BuildType.Production.code -> LFSDKCore.BuildType.Production
            LFSDKCore.BuildType.Alpha.code -> LFSDKCore.BuildType.Alpha
            else -> LFSDKCore.BuildType.None
        }
        try {
            CoreManager.getInstance().setBuildType(buildTypeEnum) { code: Int, _: String ->
                if (code == LFSDKCore.ResultCode.Success.code) {
                    // The success payload always carries code 0, while the fail payload echoes the
                    // code CoreManager supplied.
                    sendCallbackToUnreal("OnSetBuildTypeSuccess", "{\"code\": 0, \"message\": \"SetBuildType is successed.\"}")
                } else {
                    sendCallbackToUnreal("OnSetBuildTypeFail", "{\"code\": $code, \"message\": \"SetBuildType is failed.\"}")
                }
            }
        } catch (e: Throwable) {
            Log.e("LFSDK", "PluginWrapper.setBuildType failed", e)
            sendCallbackToUnreal(
                "OnSetBuildTypeFail",
                failJson(LFSDKCore.ResultCode.UnknownError.code, "setBuildType failed: ${e.javaClass.simpleName}")
            )
        }
    }

    /**
     * Set DebugMode
     */
    @JvmStatic
    fun setDebugMode(debugMode: Boolean) {
        // This is not wrapped in try, so any exception from CoreManager propagates back to the JNI
        // caller; the same holds for setGameEnv and the AdjustId accessors.
        CoreManager.getInstance().setDebugMode(debugMode)
    }

    /**
     * Set GameEnv
     */
    @JvmStatic
    fun setGameEnv(gameEnv: String) {
        CoreManager.getInstance().setGameEnv(gameEnv)
    }

    /**
     * Get AdjustId
     */
    @JvmStatic
    fun getAdjustId(): String {
        return CoreManager.getInstance().adjustId
    }

    /**
     * Set AdjustId
     */
    @JvmStatic
    fun setAdjustId(adjustId: String) {
        // Assigns through the CoreManager property, so getAdjustId returns whatever that
        // property's getter yields afterwards.
        CoreManager.getInstance().adjustId = adjustId
    }

    /**
     * Show WebView, supporting full parameters
     */
    @JvmStatic
    fun showWebView(activity: Activity, url: String, weixin: Boolean, ali: Boolean, hideCloseButton: Boolean) {
        // All three flags are forwarded unchanged; this wrapper does no thread switching, so
        // CoreManager decides on which thread the view is shown.
        CoreManager.getInstance().showWebView(
            activity,
            url,
            weixin,
            ali,
            hideCloseButton
        )
    }

    /**
     * Show an alert dialog
     */
    @JvmStatic
    fun showAlert(activity: Activity, title: String, message: String) {
        // Dialogs must be built on the UI thread: runOnUiThread runs the block at once if already
        // there and posts it otherwise. The null listener makes OK simply dismiss the dialog.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Send log events to the server
     */
    @JvmStatic
    fun sendEventLog(type: Int, data: String, event: String = "") {
        // The empty default for event applies only to Kotlin callers; without @JvmOverloads, Java
        // and JNI callers must pass all three arguments.
        CoreManager.getInstance().sendEventLog(type, data, event)
    }
}
