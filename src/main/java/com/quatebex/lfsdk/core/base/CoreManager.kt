/*
 * Holds the SDK's process-wide state in one lazily created instance and runs its start-up. initSdk
 * stores the caller's context, orientation and app identifiers, and mirrors the identifiers into
 * the shared prefs file. It then builds device info, starts Firebase and hands the credentials to
 * SdkConfigManager; inside that callback the platform domain list is fetched and saved before the
 * caller's completion runs. Most other methods pass straight through to SdkConfigManager,
 * LogManager, FirebaseManager or WebViewManager. initSdk should run first, since context stays
 * null until it does and setGameEnv skips its prefs write while context is null.
 */
package com.quatebex.lfsdk.core.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.quatebex.lfsdk.core.configuration.SdkConfigManager
import com.quatebex.lfsdk.core.configuration.SdkInfo
import com.quatebex.lfsdk.core.firebase.FirebaseManager
import com.quatebex.lfsdk.core.log.DebugLogInfo
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.log.WebTraceLogger
import com.quatebex.lfsdk.core.network.NetworkRepository
import com.quatebex.lfsdk.core.platform.DeviceInfo
import com.quatebex.lfsdk.core.platform.PlatformManager
import com.quatebex.lfsdk.core.webview.WebViewManager
import org.json.JSONObject

/**
 * The private constructor means the only instance is the one Holder creates, reached through
 * getInstance.
 */
class CoreManager private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(): CoreManager {
            return Holder.instance
        }
    }

    /**
     * A nested object is initialised by the JVM on first access, so the instance is created on the
     * first getInstance call and only once.
     */
    private object Holder {
        /**
         * The singleton keeps a Context; initSdk stores the application context rather than the
         * caller's activity, which keeps that reference process-wide.
         */
        @SuppressLint("StaticFieldLeak")
        val instance = CoreManager()
    }

    /**
     * Stays null until initSdk runs; setGameEnv depends on it being set before it writes prefs.
     */
    var context: Context? = null
        private set
    var isNativeBuild: Boolean = true
    var screenOrientation: LFSDKCore.ScreenOrientation = LFSDKCore.ScreenOrientation.Auto
        private set

    var adjustId = ""
    /**
     * These three are kept in memory and also written to the shared prefs by initSdk, so both
     * copies start out the same.
     */
    private var appId = ""
    private var gameEnv = ""
    private var appVersion = ""

    /**
     * A new SdkInfo is built from SdkConfigManager on every read, so it reflects later
     * setBuildType or setDebugMode calls; it is not a cached snapshot.
     */
    val sdkInfo: SdkInfo
        get() = SdkInfo(
            clientId = SdkConfigManager.getInstance().clientId,
            clientSecret = SdkConfigManager.getInstance().clientSecret,
            buildType = SdkConfigManager.getInstance().buildType,
            debugMode = SdkConfigManager.getInstance().debugMode,
            hostUrl = SdkConfigManager.getInstance().hostUrl
        )

    val version: String
        get() = "1.3.2(88)"

    /**
     * Reads whatever initSdk assigned to PlatformManager when it built DeviceInfo.
     */
    val deviceInfo: DeviceInfo
        get() = PlatformManager.getInstance().deviceInfo

    /**
     * Steps run in order: store fields, write prefs, build DeviceInfo, start Firebase, then
     * SdkConfigManager, then the platform domain list. Prefs and Firebase failures are swallowed.
     * DeviceInfo and SdkConfigManager exceptions are rethrown, and then completion is never called.
     */
    fun initSdk(
        context: Context,
        clientId: String,
        clientSecret: String,
        buildType: LFSDKCore.BuildType,
        debugMode: Boolean,
        appId: String,
        appVersion: String,
        gameEnv: String,
        orientation: LFSDKCore.ScreenOrientation,
        completion: (code: Int, message: String) -> Unit
    ) {
        // 埋点：初始化总入口
        try {
            // Tracing sits in a catch of Throwable, so no tracing error stops init; it records the
            // length of appId rather than its value.
            WebTraceLogger.installContext(context)
            WebTraceLogger.trace(
                hypothesisId = "H0",
                location = "CoreManager.initSdk",
                message = "boot",
                data = mapOf(
                    "appIdLen" to appId.length,
                    "gameEnv" to gameEnv,
                    "buildType" to buildType.name,
                    "debugMode" to debugMode
                )
            )
        } catch (_: Throwable) {
            // ignore
        }

        // 文件日志：进入 initSdk
        try {
            // Appends a timestamped step marker to a file log; a failed write is swallowed so the
            // marker never changes the flow, and the same pattern repeats at each step below.
            java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                it.append("[${System.currentTimeMillis()}] CoreManager.initSdk ENTRY\n")
            }
        } catch (_: Exception) {}

        // The application context is stored instead of the given one, so the long-lived singleton
        // does not hold the caller's activity.
        this.context = context.applicationContext
        // These are assigned before any step that can throw, so they stay set even if a later step
        // rethrows.
        screenOrientation = orientation
        this.appId = appId
        this.gameEnv = gameEnv
        this.appVersion = appVersion

        // 先存储 appId、gameEnv、appVersion 到 SharedPreferences
        try {
            // apply() queues the write without waiting; any exception here falls to the catch
            // below, which logs it and lets init go on.
            context.getSharedPreferences(Define.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit().apply {
                putString("appId", appId)
                putString("gameEnv", gameEnv)
                putString("appVersion", appVersion)
                apply()
            }

            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk AFTER SharedPreferences\n")
                }
            } catch (_: Exception) {}
        } catch (e: Exception) {
            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk SharedPreferences EXCEPTION: ${e.message}\n")
                }
            } catch (_: Exception) {}
            // SharedPreferences 写失败不要影响后续流程
        }

        try {
            java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                it.append("[${System.currentTimeMillis()}] CoreManager.initSdk BEFORE DeviceInfo\n")
            }
        } catch (_: Exception) {}

        try {
            // DeviceInfo is built from the caller's context, not the application context stored
            // above.
            PlatformManager.getInstance().deviceInfo = DeviceInfo(context)
        } catch (e: Exception) {
            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk DeviceInfo EXCEPTION: ${e.message}\n${e.stackTraceToString()}\n")
                }
            } catch (_: Exception) {}
            // After its stack trace has gone to the file log, the exception goes to the caller, so
            // Firebase and SdkConfigManager are never started.
            throw e
        }

        try {
            java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                it.append("[${System.currentTimeMillis()}] CoreManager.initSdk AFTER DeviceInfo\n")
            }
        } catch (_: Exception) {}

        // Firebase 初始化
        try {
            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk BEFORE Firebase\n")
                }
            } catch (_: Exception) {}

            // FirebaseApp is initialised before FirebaseManager so the manager finds a default
            // app; the outer catch takes Throwable, so even Errors here are only logged.
            com.google.firebase.FirebaseApp.initializeApp(context)
            FirebaseManager.getInstance().initManager(context)

            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk AFTER Firebase\n")
                }
            } catch (_: Exception) {}
        } catch (e: Throwable) {
            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk Firebase EXCEPTION: ${e.message}\n")
                }
            } catch (_: Exception) {}
            LogManager.getInstance().pushLog("Firebase initialization failed: ${e.javaClass.name}: ${e.message}")
            // 继续执行，不影响 SDK 初始化
        }

        try {
            java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                it.append("[${System.currentTimeMillis()}] CoreManager.initSdk BEFORE SdkConfigManager.initSdk\n")
            }
        } catch (_: Exception) {}

        try {
            // Everything after this point runs in SdkConfigManager's callback, so the caller's
            // completion fires only when that callback does.
            SdkConfigManager.getInstance()
                .initSdk(context, clientId, clientSecret, buildType, debugMode) { code, message ->
                    try {
                        java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                            it.append("[${System.currentTimeMillis()}] CoreManager.initSdk SdkConfigManager completion - code=${code}, message=$message\n")
                        }
                    } catch (_: Exception) {}
                    // The init debug log goes out only on Success; other codes skip it but still
                    // fetch the domain list.
                    if (code == LFSDKCore.ResultCode.Success.code) {
                        sendDebugLogForInitSdk(
                            "initSdk",
                            context,
                            clientId,
                            clientSecret,
                            buildType,
                            debugMode,
                            appId,
                            appVersion,
                            gameEnv,
                            orientation,
                            "Success"
                        )
                    }
                    // Init completes once the platform's domain list is stored, or has failed.
                    NetworkRepository().getPlatformUrls(buildType) { domains ->
                        savePlatformUrls(context, domains)
                        // The caller gets SdkConfigManager's code and message unchanged, so a
                        // failed or empty domain list does not alter the reported result.
                        completion(code, message)
                    }
                }
        } catch (e: Exception) {
            try {
                java.io.FileWriter(java.io.File("/sdcard/Android/data/com.example.game/files/debug_crash.log"), true).use {
                    it.append("[${System.currentTimeMillis()}] CoreManager.initSdk SdkConfigManager EXCEPTION: ${e.message}\n${e.stackTraceToString()}\n")
                }
            } catch (_: Exception) {}
            // Rethrown after logging, so the caller sees synchronous failures from
            // SdkConfigManager and completion does not run.
            throw e
        }
    }

    /**
     * Stores each service's host from the domain list, {"domains":{"auth":url,...}}, in the prefs
     * under its service name, where AuthPlatform and PushPlatform read it. An empty or unreadable
     * list stores nothing.
     */
    private fun savePlatformUrls(context: Context, domains: String) {
        // An empty string stops here without touching prefs, so previously stored hosts remain.
        if (domains.isEmpty()) return
        try {
            // getJSONObject throws when the "domains" key is missing, which lands in the catch and
            // stores nothing.
            val urls = JSONObject(domains).getJSONObject("domains")
            val editor = context.getSharedPreferences(Define.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
            // Only these three keys are read; other keys in the list are ignored. Example:
            // {"domains":{"auth":"h1","push":""}} stores auth=h1, skips the empty push, and skips
            // the absent account. No stored key is ever removed.
            for (service in listOf("auth", "account", "push")) {
                urls.optString(service).takeIf { it.isNotEmpty() }?.let { editor.putString(service, it) }
            }
            // The editor commits once after the loop, so all hosts from one list are written
            // together.
            editor.apply()
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("Platform domain list not stored: ${e.message}")
        }
    }

    /**
     * Only forwards; the completion's code and message come from SdkConfigManager.
     */
    fun setBuildType(buildType: LFSDKCore.BuildType, completion: (code: Int, message: String) -> Unit) {
        SdkConfigManager.getInstance().setBuildType(buildType, completion)
    }

    fun setDebugMode(debugMode: Boolean) {
        SdkConfigManager.getInstance().setDebugMode(debugMode)
    }

    fun setGameEnv(gameEnv: String) {
        // The in-memory value updates even before initSdk, but the prefs copy does not until a
        // context exists.
        this.gameEnv = gameEnv

        val context = this.context ?: return
        val prefs = context.getSharedPreferences(
            Define.SHARED_PREFERENCES_KEY,
            Context.MODE_PRIVATE
        )
        prefs?.edit()?.apply {
            putString("gameEnv", gameEnv)
            apply()
        }
    }

    fun sendDebugLog(logInfo: DebugLogInfo) {
        LogManager.getInstance().sendLog(logInfo)
    }

    /**
     * Builds a JSON-shaped text of the init arguments; the secret becomes *** unless it is empty,
     * the context is rendered by its toString, and code is the status text the caller passes in.
     */
    private fun sendDebugLogForInitSdk(
        methodName: String,
        context: Context,
        clientId: String,
        clientSecret: String,
        buildType: LFSDKCore.BuildType,
        debugMode: Boolean,
        appId: String,
        appVersion: String,
        gameEnv: String,
        orientation: LFSDKCore.ScreenOrientation,
        code: String
    ) {
        val logInfo = DebugLogInfo(
            LFSDKCore.LogLevel.DEBUG,
            methodName,
            "CORE",
            message = """
            {
                "context": "$context",
                "clientId": "$clientId",
                "clientSecret": "${if (clientSecret.isEmpty()) "" else "***"}",
                "buildType": "${buildType.name}",
                "debugMode": $debugMode,
                "appId": "$appId",
                "appVersion": "$appVersion",
                "gameEnv": "$gameEnv",
                "orientation": "${orientation.name}",
                "code": "$code"
            }
        """.trimIndent()
        )

        // Goes through sendDebugLog, so the entry reaches LogManager.sendLog like any
        // caller-supplied log.
        sendDebugLog(logInfo)
    }

    /**
     * Only LevelUp and Custom log their data and go on to FirebaseManager. Any other code,
     * including None (0), logs just the number. event is used only for Custom.
     */
    fun sendEventLog(eventType: Int, data: String, event: String = "") {
        // Example: sendEventLog(2, "gold=5", "buy") logs "EventLog Custom (buy): gold=5" and
        // forwards only 2 and "gold=5", so event never reaches FirebaseManager.
        if (eventType == LFSDKCore.EventType.LevelUp.code) {
            LogManager.getInstance().pushLog("EventLog LevelUp: $data")
            FirebaseManager.getInstance().sendEventLog(eventType, data)
        } else if (eventType == LFSDKCore.EventType.Custom.code) {
            LogManager.getInstance().pushLog("EventLog Custom ($event): $data")
            FirebaseManager.getInstance().sendEventLog(eventType, data)
        } else {
            LogManager.getInstance().pushLog("Not Supported EventType: $eventType")
        }
    }

    /**
     * Only forwards all arguments to WebViewManager.
     */
    fun showWebView(activity: Activity, url: String, weixin: Boolean, ali: Boolean, hideCloseButton: Boolean) {
        WebViewManager.showWebView(activity, url, weixin, ali, hideCloseButton)
    }
}
