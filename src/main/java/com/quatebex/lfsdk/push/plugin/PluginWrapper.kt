/*
 * Bridges push-notification calls from an Unreal Engine host into PushManager and sends the
 * results back as named string events. Each entry point logs through LogManager and forwards to
 * PushManager. Its callback turns the result code into an event name plus a payload string and
 * hands them to sendCallbackToUnreal. That method is the one exit path: it calls the native
 * callbackMessageUnreal only if the init block loaded a native library, and otherwise just logs
 * the event. The single shared state is isNativeLibLoaded, set once when the object is first
 * accessed.
 */
package com.quatebex.lfsdk.push.plugin

import android.app.Activity
import android.content.Context
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.push.base.LFSDKPush
import com.quatebex.lfsdk.push.manager.PushManager
import org.json.JSONArray
import org.json.JSONException
import java.io.UnsupportedEncodingException

object PluginWrapper {

    /**
     * Written only by the init block and read by sendCallbackToUnreal to choose between the JNI
     * call and plain logging.
     */
    private var isNativeLibLoaded = false

    init {
        // Tries "Unreal" first and then "UE4", and the flag ends true if either one loads. Any
        // exception other than UnsatisfiedLinkError on the first attempt leaves the flag false
        // without trying the second name.
        try {
            // 尝试加载虚幻引擎原生库
            System.loadLibrary("Unreal")
            isNativeLibLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            // 如果找不到虚幻库，尝试加载其他可能的库名
            try {
                System.loadLibrary("UE4")
                isNativeLibLoaded = true
            } catch (e2: UnsatisfiedLinkError) {
                // 如果都找不到，标记为未加载
                isNativeLibLoaded = false
            }
        } catch (e: Exception) {
            isNativeLibLoaded = false
        }
    }

    /**
     * Implemented in native code, so calling it with no library loaded throws
     * UnsatisfiedLinkError. For that reason every caller in this object goes through
     * sendCallbackToUnreal instead.
     */
    @JvmStatic
    external fun callbackMessageUnreal(name: String, message: String)

    @JvmStatic
    fun sendCallbackToUnreal(name: String, message: String) {
        // Any Throwable from the JNI call is logged and swallowed, so delivery never throws back
        // into the caller. Without the native library, name and message only reach the log.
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
     * 初始化SDK
     * @param context 上下文
     * @param language 语言
     */
    @JvmStatic
    @Suppress("unused")
    fun initSdk(context: Context, language: String) {
        LogManager.getInstance().pushLog("initSdk (context) - language: $language")
        // A result code of 0 sends OnSdkInitSuccess with payload "0", and any other code sends
        // OnSdkInitFail with that code as text. The callback's message argument is not used. If
        // PushManager.initSdk itself throws, OnSdkInitFail carries the UnknownError code instead.
        try {
            PushManager.getInstance().initSdk(context, language) { code, message ->
                if (code == 0) {
                    sendCallbackToUnreal("OnSdkInitSuccess", code.toString())
                } else {
                    sendCallbackToUnreal("OnSdkInitFail", code.toString())
                }
            }
        } catch (t: Throwable) {
            LogManager.getInstance().pushLog("Push initSdk (context) failed: ${t::class.java.name}: ${t.message}")
            sendCallbackToUnreal("OnSdkInitFail", LFSDKPush.ErrorCodePush.UnknownError.code.toString())
        }
    }

    /**
     * 初始化SDK
     * @param activity 上下文
     * @param language 语言
     */
    @JvmStatic
    @Suppress("unused")
    fun initSdk(activity: Activity, language: String) {
        LogManager.getInstance().pushLog("initSdk - activity: $activity, language: $language")
        try {
            // Same event scheme as the Context overload, but this callback receives only a code.
            PushManager.getInstance().initSdk(activity, language) { code ->
                if (code == 0) {
                    sendCallbackToUnreal("OnSdkInitSuccess", code.toString())
                } else {
                    sendCallbackToUnreal("OnSdkInitFail", code.toString())
                }
            }
        } catch (t: Throwable) {
            LogManager.getInstance().pushLog("Push initSdk failed: ${t::class.java.name}: ${t.message}")
            sendCallbackToUnreal("OnSdkInitFail", LFSDKPush.ErrorCodePush.UnknownError.code.toString())
        }
    }

    /**
     * 权限申请结果回调
     * @param requestCode 请求码
     * @param permissions 权限
     * @param grantResults 授予结果
     */
    @JvmStatic
    @Suppress("unused")
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        LogManager.getInstance().pushLog("onRequestPermissionsResult - requestCode: $requestCode")
        // Passed straight through; no event is sent to Unreal from here.
        PushManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 获取推送权限状态
     * @param context 上下文
     */
    @JvmStatic
    @Suppress("unused")
    @Throws(UnsupportedEncodingException::class)
    fun getPushStatus(context: Context) {
        LogManager.getInstance().pushLog("getPushStatus (context)")
        // On success the payload is PushManager's message, and on failure it is the bare code,
        // e.g. code 3 sends "3". The receiver therefore tells the two cases apart by content
        // alone, since both use the event name OnGetPushStatus.
        PushManager.getInstance().getPushStatus(context) { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnGetPushStatus", message)
            } else {
                sendCallbackToUnreal("OnGetPushStatus", code.toString())
            }
        }
    }

    /**
     * 获取推送权限状态
     */
    @JvmStatic
    @Suppress("unused")
    @Throws(UnsupportedEncodingException::class)
    fun getPushStatus() {
        LogManager.getInstance().pushLog("getPushStatus")
        PushManager.getInstance().getPushStatus { message ->
            try {
                // Whichever branch runs, the event is OnGetPushStatus with the message exactly as
                // received, e.g. "5" or a JSON object. A non-numeric message parses to code 0.
                val code = message.toIntOrNull() ?: 0
                if (code != 0 && !message.contains("{")) {
                    sendCallbackToUnreal("OnGetPushStatus", message)
                } else {
                    sendCallbackToUnreal("OnGetPushStatus", message)
                }
            } catch (e: Exception) {
                sendCallbackToUnreal("OnGetPushStatus", message)
            }
        }
    }

    /**
     * 设置推送权限状态
     * @param context 上下文
     * @param isOn 是否开启
     * @param isOnNight 夜间推送是否开启
     */
    @JvmStatic
    @Suppress("unused")
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun setPushStatus(context: Context, isOn: Boolean, isOnNight: Boolean) {
        LogManager.getInstance().pushLog("setPushStatus (context) - enable: $isOn, night: $isOnNight")
        // Success and failure go out under different event names, and the payload is the code as a
        // string in both cases. The message argument is ignored.
        PushManager.getInstance().setPushStatus(context, isOn, isOnNight) { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnSetPushStatsSuccess", code.toString())
            } else {
                sendCallbackToUnreal("OnSetPushStatusFail", code.toString())
            }
        }
    }

    /**
     * 设置推送权限状态
     * @param isOn 是否开启
     * @param isOnNight 夜间推送是否开启
     */
    @JvmStatic
    @Suppress("unused")
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun setPushStatus(isOn: Boolean, isOnNight: Boolean) {
        LogManager.getInstance().pushLog("setPushStatus - isOn: $isOn, isOnNight: $isOnNight")
        // Overload without Context; its callback receives only the code, and the event names match
        // the Context version.
        PushManager.getInstance().setPushStatus(isOn, isOnNight) { code ->
            if (code == 0) {
                sendCallbackToUnreal("OnSetPushStatsSuccess", code.toString())
            } else {
                sendCallbackToUnreal("OnSetPushStatusFail", code.toString())
            }
        }
    }

    /**
     * 获取推送Token
     * @param context 上下文
     */
    @JvmStatic
    @Suppress("unused")
    fun getPushToken(context: Context) {
        LogManager.getInstance().pushLog("getPushToken (context)")
        // Same payload rule as getPushStatus(context): the token string on code 0, otherwise the
        // numeric code as text.
        PushManager.getInstance().getPushToken(context) { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnGetPushToken", message)
            } else {
                sendCallbackToUnreal("OnGetPushToken", code.toString())
            }
        }
    }

    /**
     * 获取推送Token
     * @return String token
     */
    @JvmStatic
    @Suppress("unused")
    fun getPushToken(): String {
        // Synchronous variant. The token is both returned and emitted as OnGetPushToken, so an
        // Unreal listener also receives it.
        val token = PushManager.getInstance().getPushToken()
        LogManager.getInstance().pushLog("getPushToken - token: $token")
        sendCallbackToUnreal("OnGetPushToken", token)
        return token
    }

    /**
     * 获取版本号
     * @return String
     */
    @JvmStatic
    @Suppress("unused")
    fun getVersion(): String {
        // Only returned and logged; no event is sent.
        val version = PushManager.getInstance().getVersion()
        LogManager.getInstance().pushLog("getVersion - version: $version")
        return version
    }

    /**
     * 是否允许推送
     * @return Boolean
     */
    @JvmStatic
    @Suppress("unused")
    fun isAllowPush(): Boolean {
        val isAllow = PushManager.getInstance().isAllowPush()
        LogManager.getInstance().pushLog("isAllowPush - isAllow: $isAllow")
        return isAllow
    }

    /**
     * 设置语言
     * @param language 语言
     */
    @JvmStatic
    @Suppress("unused")
    @Throws(UnsupportedEncodingException::class)
    fun setLanguage(language: String) {
        LogManager.getInstance().pushLog("setLanguage - language: $language")
        // Returns without any callback event.
        PushManager.getInstance().setLanguage(language)
    }

    /**
     * 订阅指定主题
     * @param topic 主题
     */
    @JvmStatic
    @Suppress("unused")
    fun subscribePushTopic(topic: String) {
        LogManager.getInstance().pushLog("subscribePushTopic - topic: $topic")
        // The message is discarded, so both events carry only the code, "0" on success.
        PushManager.getInstance().subscribePushTopic(topic) { code, message ->
            if (code == 0) {
                sendCallbackToUnreal("OnSubscribePushTopicSuccess", code.toString())
            } else {
                sendCallbackToUnreal("OnSubscribePushTopicFail", code.toString())
            }
        }
    }

    /**
     * 取消订阅指定主题
     * @param topic 主题
     */
    @JvmStatic
    @Suppress("unused")
    fun unsubscribePushTopic(topic: String) {
        LogManager.getInstance().pushLog("unsubscribePushTopic - topic: $topic")
        // The success event with payload "0" is sent as soon as this call returns. No result from
        // PushManager is consulted.
        PushManager.getInstance().unsubscribePushTopic(topic)
        sendCallbackToUnreal("OnUnsubscribePushTopicSuccess", "0")
    }

    /**
     * 获取推送主题列表
     */
    @JvmStatic
    @Suppress("unused")
    fun getPushTopics() {
        LogManager.getInstance().pushLog("getPushTopics")
        PushManager.getInstance().getPushTopics { topics ->
            val topicsJson = JSONArray(topics).toString()
            sendCallbackToUnreal("OnGetPushTopics", topicsJson)
        }
    }
}
