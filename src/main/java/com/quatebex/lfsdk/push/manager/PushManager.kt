/*
 * Holds the push SDK's process-wide state: the last Activity or Context, the language, a lazily
 * created PushFirebase and a PushInfo record. initSdk clears PushInfo, marks the service type as
 * FCM and starts Firebase initialization; the Activity overload then sends the token through
 * PushPlatform. Most other public calls first pass checkPrepareSdk, which reads the core SDK's
 * settings, and many also need a non-empty pushInfo.pushToken before they delegate to PushPlatform
 * or PushFirebase. Failures come back through callbacks as ErrorCodePush codes, messages or empty
 * defaults, so the core SDK must be configured and initSdk called before other calls do real work.
 */
package com.quatebex.lfsdk.push.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.quatebex.lfsdk.core.base.CoreManager
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.push.base.LFSDKPush
import com.quatebex.lfsdk.push.base.LFSDKPush.ErrorCodePush
import com.quatebex.lfsdk.push.entity.PushFirebase
import com.quatebex.lfsdk.push.entity.PushInfo
import com.quatebex.lfsdk.push.entity.PushPlatform

class PushManager {
    private constructor()
    /**
     * The JVM creates instance only when Holder is first loaded, on the first getInstance call,
     * and class initialization runs once, so every caller shares one PushManager.
     */
    private object Holder{
        val instance = PushManager()
    }
    companion object {
        const val VERSION_CODE = 38
        const val VERSION_NAME = "0.7.0"
        @JvmStatic
        fun getInstance() = Holder.instance
    }

    /**
     * Set only by the Activity overload of initSdk; isAllowPush needs it on Android 13+ to re-read
     * the notification permission.
     */
    var activity: Activity? = null
        private set
    /**
     * Replaced by both initSdk overloads and by each Context-taking overload of getPushToken,
     * getPushStatus and setPushStatus.
     */
    var context: Context? = null
        private set
    /**
     * Created on first use by getPushFirebase and then kept, so init, topic, token and permission
     * calls all reach the same instance.
     */
    private var pushFirebase: PushFirebase? = null
    /**
     * Cleared on every initSdk; its pushToken gates the remote calls below, and its type gates the
     * Firebase topic and permission calls.
     */
    val pushInfo: PushInfo = PushInfo()
    private var language: String = ""

    //--------------------------------------------------
    // Private
    //--------------------------------------------------
    private fun getPushFirebase(): PushFirebase {
        if (pushFirebase  == null) {
            pushFirebase = PushFirebase()
        }
        // Cannot be null here because it was assigned just above when missing.
        return pushFirebase!!
    }

    /**
     * Returns true only when the core SDK has a non-empty clientId and a buildType other than
     * None, logging which check failed.
     */
    fun checkPrepareSdk(): Boolean {
        val sdkInfo = CoreManager.getInstance().sdkInfo
        val clientAppId = sdkInfo.clientId

        if (clientAppId.length == 0) {
            LogManager.getInstance().pushLog("Push SDK Initialize first. clientAppId is none.")
            return  false
        }

        if (sdkInfo.buildType == LFSDKCore.BuildType.None) {
            LogManager.getInstance().pushLog("Push SDK Initialize first. buildType is none.")
            return false
        }

        return true
    }


    //--------------------------------------------------
    // Public
    //--------------------------------------------------
    fun getVersion(): String {
        // With the constants above this yields "0.7.0(38)".
        return "$VERSION_NAME($VERSION_CODE)"
    }



    /** 푸시 시스템 초기화
     *  @param context     Context
     */
    fun initSdk(context: Context, language: String, completion: (errorCode: Int, msg: String) -> Unit) {
        this.context = context
        this.language = language
        // Clearing comes first so that the FCM type set next survives; the type is stored as the
        // enum ordinal and compared that way elsewhere.
        pushInfo.clear()
        pushInfo.type = LFSDKPush.PushServiceType.FCM.ordinal

        LogManager.getInstance().pushLog("[PushManager] initSdk (context): language=$language")
        // Unlike the Activity overload, this one does not send the token afterwards and pairs each
        // code with a fixed message.
        getPushFirebase().initPush { errorCode ->
            if (errorCode == 0) {
                completion(0, "Push SDK initialized")
            } else {
                completion(errorCode, "Push SDK initialization failed")
            }
        }
    }

    fun initSdk(activity: Activity, language: String, completion: (errorCode: Int) -> Unit) {
        this.activity = activity
        this.context = activity
        this.language = language
        pushInfo.clear()
        pushInfo.type = LFSDKPush.PushServiceType.FCM.ordinal

        LogManager.getInstance().pushLog("[PushManager] initSdk: language=$language")

        getPushFirebase().initPush { errorCode ->
            if (errorCode == 0) {
                // The caller gets only this second step's code: if initPush gives 0 and
                // sendPushToken gives 5, completion receives 5.
                PushPlatform().sendPushToken { _errorCode ->
                    completion(_errorCode)
                }
            } else {
                completion(errorCode)
            }
        }
    }

    /**
     * 메시지 수신 허용 여부 (Android 13 이상은 알림 권한으로 확인)
     * @return 메시지 수신 유무
     */
    fun isAllowPush(): Boolean {
        if (!checkPrepareSdk()) return false

        // Below API 33 (TIRAMISU), or when no Activity was given, the stored isAllow is returned
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.let {
                val permission = ContextCompat.checkSelfPermission(it, Manifest.permission.POST_NOTIFICATIONS)
                pushInfo.isAllow = (permission == PackageManager.PERMISSION_GRANTED)
            }
        }

        return pushInfo.isAllow
    }


    /**
     * 메시지 수신 알림 권한 변경시 처리
     * @param requestCode  요청 코드
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Forwarded only when pushInfo.type equals the FCM ordinal; otherwise the result is
        // dropped.
        if (pushInfo.type == LFSDKPush.PushServiceType.FCM.ordinal) {
            getPushFirebase().onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    fun getLanguage(): String {
        return language
    }

    /**
     * The language is stored even when the checks below fail; topics are updated only when the SDK
     * is prepared and a token exists, and that result is only logged.
     */
    fun setLanguage(value: String) {
        this.language = value

        if (!checkPrepareSdk()) {
            LogManager.getInstance().pushLog("[setLanguage] SDK is not prepared")
            return
        }

        val pushToken = pushInfo.pushToken
        if (pushToken.length == 0) {
            LogManager.getInstance().pushLog("[setLanguage] Invalid Push Token")
            return
        }

        PushPlatform().updatePushTopics { errorCode ->
            LogManager.getInstance().pushLog("[setLanguage] updatePushTopics result: $errorCode")
        }
    }




    /**
     * 푸쉬 사용 여부 설정
     * @param pushEnable 푸쉬를 실제 사용 할지 여부
     * @param pushAllow 푸쉬를 받을지 여부
     */
    fun setPushStatus(pushEnable: Boolean, pushAllow: Boolean, completion : (errorCode: Int) -> Unit) {
        if (!checkPrepareSdk()) {
            completion(ErrorCodePush.NotPrepared.code)
            return
        }
        val pushToken = pushInfo.pushToken
        if (pushToken.length  == 0) {
            LogManager.getInstance().pushLog("[setPushStatus] Invalid Push Token")
            completion(ErrorCodePush.InvalidPushToken.code)
            return
        }

        PushPlatform().setPushStatus(pushEnable, pushAllow) { errorCode ->
            completion(errorCode)
        }
    }


    /**
     * 푸쉬 사용 설정 여부 가져오기
     * @param completion 푸쉬 상태 JSON 문자열, 실패 시 오류 코드 문자열
     */
    fun getPushStatus(completion : (JsonString: String) -> Unit) {
        if (!checkPrepareSdk()) {
            completion(ErrorCodePush.NotPrepared.code.toString())
            return
        }
        val pushToken = pushInfo.pushToken
        if (pushToken.length  == 0) {
            LogManager.getInstance().pushLog("[getPushStatus] Invalid Push Token")
            completion(ErrorCodePush.InvalidPushToken.code.toString())
            return
        }
        PushPlatform().getPushStatus { errorCode, JsonString ->
            if (errorCode == 0) {
                completion(JsonString)
            } else {
                completion(errorCode.toString())
            }
        }
    }


    /**
     * 푸시 토큰 가져오기
     * @return 푸시 토큰
     */
    fun getPushToken(): String   {
        // Gives "" both when the SDK is not prepared and when no token is stored, so callers
        // cannot tell these cases apart.
        if (!checkPrepareSdk()) {
            return ""
        }
        return pushInfo.pushToken
    }


    /**
     * An empty list also stands for "not prepared" and "no token", not only for a result with no
     * topics.
     */
    fun getPushTopics(completion : (topics: List<String>) -> Unit) {
        if (!checkPrepareSdk()) {
            completion(listOf<String>())
            return
        }
        if (pushInfo.pushToken.length == 0) {
            LogManager.getInstance().pushLog("[getPushTopics] Invalid Push Token")
            completion(listOf<String>())
            return
        }
        PushPlatform().requestPushTopics { _topics ->
            completion(_topics)
        }
    }

    /**
     * 푸시 토픽 구독 하기
     * @param topic 구독할 토픽
     */
    fun subscribePushTopic(topic: String)  {
        // Returns no result; it does nothing when the SDK is not prepared or the type is not FCM.
        if (!checkPrepareSdk()) {
            return
        }
        if (pushInfo.type == LFSDKPush.PushServiceType.FCM.ordinal) {
            getPushFirebase().registerTopics(topic)
        }
    }


    /**
     * 푸시 토픽 구독 취소
     * @param topic 구독 취소할 토픽
     */
    fun unsubscribePushTopic(topic: String) {
        if (!checkPrepareSdk()) {
            return
        }
        if (pushInfo.type == LFSDKPush.PushServiceType.FCM.ordinal) {
            getPushFirebase().unRegisterTopics(topic)
        }
    }

    /**
     * Works as a cache: with no stored token it asks Firebase and keeps a non-empty answer, and
     * later calls return the stored token without a request.
     */
    fun getPushToken(context: android.content.Context, completion: (Int, String) -> Unit) {
        this.context = context
        if (!checkPrepareSdk()) {
            completion(ErrorCodePush.NotPrepared.code, "SDK not prepared")
            return
        }
        
        val pushToken = pushInfo.pushToken
        if (pushToken.isEmpty()) {
            getPushFirebase().requestPushToken { token ->
                if (token.isNotEmpty()) {
                    pushInfo.pushToken = token
                    completion(0, token)
                } else {
                    completion(ErrorCodePush.InvalidPushToken.code, "Failed to get push token")
                }
            }
        } else {
            completion(0, pushToken)
        }
    }

    /**
     * A type other than FCM is reported with the NotPrepared code but a different message than the
     * readiness failure.
     */
    fun subscribePushTopic(topic: String, completion: (Int, String) -> Unit) {
        if (!checkPrepareSdk()) {
            completion(ErrorCodePush.NotPrepared.code, "SDK not prepared")
            return
        }
        
        if (pushInfo.type == LFSDKPush.PushServiceType.FCM.ordinal) {
            getPushFirebase().registerTopics(topic) { success ->
                if (success) {
                    completion(0, "Subscribed to topic: $topic")
                } else {
                    completion(ErrorCodePush.SubscribeFailed.code, "Failed to subscribe to topic")
                }
            }
        } else {
            completion(ErrorCodePush.NotPrepared.code, "Push service not initialized")
        }
    }

    /**
     * Unlike the single-string overload, the platform's code and string pass through unchanged, so
     * the caller checks the code for 0 before reading json.
     */
    fun getPushStatus(context: android.content.Context, completion: (Int, String) -> Unit) {
        this.context = context
        if (!checkPrepareSdk()) {
            completion(ErrorCodePush.NotPrepared.code, "SDK not prepared")
            return
        }
        
        if (this.pushInfo.pushToken.isEmpty()) {
            LogManager.getInstance().pushLog("[getPushStatus] Invalid Push Token")
            completion(ErrorCodePush.InvalidPushToken.code, "Invalid push token")
            return
        }
        
        PushPlatform().getPushStatus { errorCode, json ->
            completion(errorCode, json)
        }
    }

    /**
     * Maps the platform's code to fixed messages and keeps the nonzero code on failure.
     */
    fun setPushStatus(context: android.content.Context, pushEnable: Boolean, pushAllow: Boolean, completion: (Int, String) -> Unit) {
        this.context = context
        if (!checkPrepareSdk()) {
            completion(ErrorCodePush.NotPrepared.code, "SDK not prepared")
            return
        }
        
        if (this.pushInfo.pushToken.isEmpty()) {
            LogManager.getInstance().pushLog("[setPushStatus] Invalid Push Token")
            completion(ErrorCodePush.InvalidPushToken.code, "Invalid push token")
            return
        }
        
        PushPlatform().setPushStatus(pushEnable, pushAllow) { errorCode ->
            if (errorCode == 0) {
                completion(0, "Push status set successfully")
            } else {
                completion(errorCode, "Failed to set push status")
            }
        }
    }
}
