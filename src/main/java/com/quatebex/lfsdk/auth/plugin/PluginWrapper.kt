/*
 * Bridges a native Unreal game layer to the Kotlin auth layer. Each static entry point forwards to
 * the AuthManager singleton, and the asynchronous ones turn the (code, message) result into a
 * named event passed to sendCallbackToUnreal, with code 0 giving a "Success" event and any other
 * code a "Fail" event. The init block runs once, when the object is first used, and tries to load
 * a native library. The flag it sets decides whether events reach the JNI function or are only
 * logged, so the same calls also work in a build without the engine.
 */
package com.quatebex.lfsdk.auth.plugin

import android.app.Activity
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.quatebex.lfsdk.auth.base.LFSDKAuth
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.auth.view.LoginActivity
import com.quatebex.lfsdk.core.log.LogManager

object PluginWrapper {

    /**
     * Set only by the init block and read by sendCallbackToUnreal to choose between the JNI call
     * and the log.
     */
    private var isNativeLibLoaded = false

    @JvmStatic
    external fun callbackMessageUnreal(name: String, message: String)

    /**
     * "Unreal" is tried first and "UE4" second. If neither links, the object still initialises and
     * events fall back to logging.
     */
    init {
        try {
            System.loadLibrary("Unreal")
            isNativeLibLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            try {
                System.loadLibrary("UE4")
                isNativeLibLoaded = true
            } catch (e2: UnsatisfiedLinkError) {
                isNativeLibLoaded = false
                LogManager.getInstance().pushLog("Native library not loaded - running in standalone mode")
            }
        } catch (e: Exception) {
            isNativeLibLoaded = false
        }
    }

    @JvmStatic
    fun isAgreedTerms(): Boolean {
        return AuthManager.getInstance().isAgreedTerms
    }




    @JvmStatic
    fun agreeTerms() {
        // Both outcomes forward only the code, as a decimal string; the message is dropped.
        AuthManager.getInstance().agreeTerms { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnAgreeTermsSuccess", code.toString())
            } else {
                sendCallbackToUnreal("OnAgreeTermsFail", code.toString())
            }
        }
    }

    @JvmStatic
    fun setLanguage(language: String) {
        AuthManager.getInstance().language = language
    }


    @JvmStatic
    fun getLanguage(): String {
        return AuthManager.getInstance().language
    }

    @JvmStatic
    fun initSdk(activity: Activity) {
        LogManager.getInstance().pushLog("initSdk - activity: $activity")
        // AuthManager is set up before Firebase, and a Firebase failure is only logged, so
        // OnSdkInitSuccess is sent with "0" whenever AuthManager.initSdk returns normally.
        AuthManager.getInstance().initSdk(activity)
        try {
            FirebaseApp.initializeApp(activity)
        } catch (t: Throwable) {
            LogManager.getInstance().pushLog("Firebase init failed: ${t.javaClass.name}: ${t.message}")
        }
        sendCallbackToUnreal("OnSdkInitSuccess", "0")
    }

    @JvmStatic
    fun setUserInfo(userId: String, accessToken: String, refreshToken: String) {
        AuthManager.getInstance().setUserInfo(userId, accessToken, refreshToken)
    }

    @JvmStatic
    fun isLoggined(): Boolean {
        return AuthManager.getInstance().isLoggined
    }

    @JvmStatic
    fun login(activity: Activity, loginType: LFSDKAuth.PlatformType) {
        AuthManager.getInstance().login(activity, loginType) { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnLoginSuccess", message)
            } else {
                val escapedMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
                // A message already starting with "{" passes through unchanged. Otherwise
                // backslashes and double quotes are escaped and the message is wrapped with the
                // code; for example, code 5 and message a"b give {"code":5,"message":"a\"b"}.
                val json = if (message.startsWith("{")) message else """{"code":$code,"message":"$escapedMessage"}"""
                sendCallbackToUnreal("OnLoginFail", json)
            }
        }
    }



    /**
     * 显示内置登录Activity
     */
    @JvmStatic
    fun login(activity: Activity) {
        LogManager.getInstance().pushLog("PluginWrapper.login() - Starting LoginActivity")
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            // 如果已经在主线程中，直接在当前线程启动
            LoginActivity.start(activity)
        } else {
            // 如果不在主线程中，在主线程中启动
            activity.runOnUiThread { LoginActivity.start(activity) }
        }
    }

    @JvmStatic
    fun logout() {
        AuthManager.getInstance().logout()
        // The success event is sent as soon as AuthManager.logout returns, since that call yields
        // no result code.
        sendCallbackToUnreal("OnLogoutSuccess", "0")
    }

    @JvmStatic
    fun checkAutoLogin() {
        AuthManager.getInstance().checkAutoLogin { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnCheckAutoLoginSuccess", message)
            } else {
                sendCallbackToUnreal("OnCheckAutoLoginFail", code.toString())
            }
        }
    }

    @JvmStatic
    fun getMyProfile() {
        AuthManager.getInstance().getMyProfile() { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnGetMyProfileSuccess", message)
            } else {
                sendCallbackToUnreal("OnGetMyProfileFail", code.toString())
            }
        }
    }

    @JvmStatic
    fun sendCallbackToUnreal(name: String, message: String) {
        if (isNativeLibLoaded) {
            try {
                // Any Throwable from the native side is caught and logged, so a failed event does
                // not propagate into the auth callback that raised it.
                callbackMessageUnreal(name, message)
            } catch (e: Throwable) {
                LogManager.getInstance().pushLog("JNI callback failed: ${e.message}")
            }
        } else {
            LogManager.getInstance().pushLog("Callback: $name -> $message")
        }
    }
}
