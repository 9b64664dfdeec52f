/*
 * A Firebase messaging service that turns incoming messages carrying a notification payload into a
 * local notification, and that manages the device token and topic subscriptions. initPush drives
 * setup. It checks or requests the notification permission, fetches the Firebase token and writes
 * it to PushManager's pushInfo, and on non-Production builds it subscribes a test topic.
 * onNewToken writes refreshed tokens to the same field, so that field holds whichever token
 * arrived last. Callers get results through completion lambdas that carry 0 for success or an
 * ErrorCodePush code. The permission check and the meta-data lookup read the Activity and Context
 * held by PushManager, so those need to be set before these calls.
 */
package com.quatebex.lfsdk.push.entity

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.configuration.SdkConfigManager
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.push.base.LFSDKPush
import com.quatebex.lfsdk.push.manager.PushManager

class PushFirebase : FirebaseMessagingService() {
    companion object {
        /**
         * Every notification goes to this one channel; on Android 8 and later its importance is
         * fixed once the channel exists.
         */
        private const val CHANNEL_ID = "LFSDK_PUSH"
        private const val CHANNEL_NAME = "Notice"
        /**
         * A fixed id means each new notification replaces the one already shown instead of
         * stacking.
         */
        private const val NOTIFY_ID = 0
        /**
         * Matched in onRequestPermissionsResult to tell this permission dialog apart from other
         * requests made by the same activity.
         */
        private const val PERMISSION_POPUP_REQUEST_CODE = 2000
        /**
         * Optional manifest meta-data keys for a small icon and an accent color; if either is
         * absent, the app icon is used.
         */
        private const val META_DATA_KEY_DEFAULT_NOTIFICATION_ICON = "com.google.firebase.messaging.default_notification_icon"
        private const val META_DATA_KEY_DEFAULT_NOTIFICATION_COLOR = "com.google.firebase.messaging.default_notification_color"
    }

    /**
     * Set only when the permission dialog is shown, so onRequestPermissionsResult can report the
     * user's answer; while it is null that method does nothing.
     */
    private var checkRuntimePermissionCompletion: ((code: Int) -> Unit)? = null


    /**
     * Below Android 13 (API 33), or with no Activity available, no runtime permission is asked
     * for. Otherwise an existing grant, a rationale case or a fresh request are handled
     * separately, and each branch calls the completion before returning.
     */
    private fun checkRuntimePermission(checkRuntimePermissionCompletion: (code: Int) -> Unit) {
        val activity: Activity? = PushManager.getInstance().activity
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on, and requesting it
        // needs an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
                LogManager.getInstance().pushLog("checkRuntimePermission: checkSelfPermission: true")
                checkRuntimePermissionCompletion.invoke(0)
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS)) {
                LogManager.getInstance().pushLog("checkRuntimePermission: shouldShowRequestPermissionRationale")
                checkRuntimePermissionCompletion.invoke(0)
            } else {
                LogManager.getInstance().pushLog("checkRuntimePermission: requestPermissions")
                // The dialog's answer arrives asynchronously, tagged with
                // PERMISSION_POPUP_REQUEST_CODE, after this method has returned.
                ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), PERMISSION_POPUP_REQUEST_CODE)
                this.checkRuntimePermissionCompletion = checkRuntimePermissionCompletion
                checkRuntimePermissionCompletion.invoke(0)
            }
        } else {
            LogManager.getInstance().pushLog("checkRuntimePermission: Android API < 33")
            checkRuntimePermissionCompletion.invoke(0)
        }
    }

    /**
     * Returns the resource id stored under a manifest meta-data key. It returns 0, meaning not
     * configured, when there is no Context, no meta-data bundle or no such key, or when the lookup
     * throws.
     */
    private fun getMetaDataResourceId(metaDataName: String): Int {
        return try {
            LogManager.getInstance().pushLog("getMetaDataResourceId: metaDataName: $metaDataName")
            val context = PushManager.getInstance().context ?: return 0
            val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData: Bundle? = applicationInfo.metaData
            // Bundle.getInt yields 0 for a missing key; for example, no icon entry gives 0, and
            // sendNotification then falls back to the app icon.
            val id = metaData?.getInt(metaDataName) ?: 0
            LogManager.getInstance().pushLog("getMetaDataResourceId: resId: $id")
            id
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("getMetaDataResourceId: exception: $e")
            0
        }
    }

    /**
     * Builds and posts a local notification from the message's notification payload; data-only
     * messages, whose notification is null, return here and post nothing.
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        LogManager.getInstance().pushLog("PushFirebase: sendNotification: remoteMessage: $remoteMessage")
        if (remoteMessage.notification == null) {
            return
        }

        val context: Context = this

        // A payload missing its title or body still posts, with that text left empty.
        val title = remoteMessage.notification?.title ?: ""
        val body = remoteMessage.notification?.body ?: ""
        // A tap opens the app's launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        // With CLEAR_TOP, if the launcher activity is already in the task, the activities above it
        // are closed and it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Android 12 (S) and later require every PendingIntent to declare mutability, so
        // FLAG_IMMUTABLE is used there; request code 0 with the same intent makes every
        // notification share one PendingIntent.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }else {
            // Before S no mutability flag is required, and UPDATE_CURRENT refreshes the extras of
            // the shared PendingIntent.
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // On Android 8 and later the channel's sound setting takes precedence over the sound set
        // on the builder.
        val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Both ids must be nonzero for custom styling; for example, an icon id with a color id of
        // 0 takes the app-icon branch.
        val customIconResId = getMetaDataResourceId(META_DATA_KEY_DEFAULT_NOTIFICATION_ICON)
        val customColorResId = getMetaDataResourceId(META_DATA_KEY_DEFAULT_NOTIFICATION_COLOR)

        // Use custom icon and color if available
        if (customIconResId != 0 && customColorResId != 0) {
            try {
                // getColor throws if the id does not name a color resource, which sends control to
                // the app-icon fallback below.
                val color: Int = ContextCompat.getColor(applicationContext, customColorResId)
                LogManager.getInstance().pushLog("sendNotification: customIconResId: $customIconResId customColorResId: $customColorResId color: $color")
                showNotificationWithCustomIcon(customIconResId, color, title, body, uri, pendingIntent)
            } catch (e: Exception) {
                LogManager.getInstance().pushLog("sendNotification: Exception: $e")
                // Fallback: use app icon
                showNotificationWithAppIcon(title, body, uri, pendingIntent)
            }
        } else {
            // Use default app icon
            LogManager.getInstance().pushLog("sendNotification: Using app icon")
            showNotificationWithAppIcon(title, body, uri, pendingIntent)
        }
    }

    /**
     * Posts the notification with the manifest-configured small icon and accent color; otherwise
     * it matches showNotificationWithAppIcon.
     */
    private fun showNotificationWithCustomIcon(
        iconResId: Int,
        color: Int,
        title: String,
        body: String,
        uri: Uri,
        pendingIntent: PendingIntent
    ) {
        val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this@PushFirebase, CHANNEL_ID)

        builder.setSmallIcon(iconResId)
        builder.setColor(color)
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setAutoCancel(true)
        builder.setSound(uri)
        builder.setContentIntent(pendingIntent)

        // On Android 8 and later a notification on a channel that does not exist is not shown, so
        // the channel is created before each post; repeating the call for an existing channel does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            manager.createNotificationChannel(channel)
        }

        // Reusing NOTIFY_ID replaces any notification this service posted earlier.
        manager.notify(NOTIFY_ID, builder.build())
    }

    /**
     * Fallback poster that uses the application's own icon as the small icon and sets no accent
     * color.
     */
    private fun showNotificationWithAppIcon(
        title: String,
        body: String,
        uri: Uri,
        pendingIntent: PendingIntent
    ) {
        val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this@PushFirebase, CHANNEL_ID)
        // applicationInfo.icon is the icon declared for the application in its manifest.
        builder.setSmallIcon(applicationContext.applicationInfo.icon)
        // Don't set color when using app icon - let system use default
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setAutoCancel(true)
        builder.setSound(uri)
        builder.setContentIntent(pendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            manager.createNotificationChannel(channel)
        }

        manager.notify(NOTIFY_ID, builder.build())
    }

    /**
     * Firebase calls this for data messages and for messages received while the app is in the
     * foreground; notification messages arriving in the background are shown by the system without
     * it.
     */
    override fun onMessageReceived(serviceMessage: RemoteMessage) {
        LogManager.getInstance().pushLog("[PushFirebase] messageId: ${serviceMessage.messageId}")
        LogManager.getInstance().pushLog("[PushFirebase] notification_title: ${serviceMessage.notification?.title}")
        LogManager.getInstance().pushLog("[PushFirebase] notification_body: ${serviceMessage.notification?.body}")
        sendNotification(serviceMessage)
    }

    /**
     * Firebase calls this when the device token is created or rotated; storing the token here
     * keeps pushInfo current without a registerPushToken call.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LogManager.getInstance().pushLog("[PushFirebase] onNewToken: $token")
        PushManager.getInstance().pushInfo.pushToken = token
    }

    /**
     * Maps the permission dialog's answer to a code for the stored completion: 0 when granted and
     * NotAllowPermission (3002) when denied. Other request codes, empty results and devices below
     * API 33 are ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LogManager.getInstance().pushLog("[onRequestPermissionsResult] grantResults: ${grantResults.contentToString()}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requestCode == PERMISSION_POPUP_REQUEST_CODE) {
                // An empty results array occurs when the request was interrupted, and the
                // completion is then left uncalled.
                if (0 < grantResults.size) {
                    LogManager.getInstance().pushLog("[onRequestPermissionsResult] grantResults[0]: ${grantResults[0]}")
                    if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                        checkRuntimePermissionCompletion?.invoke(0)
                    } else {
                        checkRuntimePermissionCompletion?.invoke(LFSDKPush.ErrorCodePush.NotAllowPermission.code)
                    }
                }
            }
        }
    }

    /**
     * Chains the permission check and the token fetch. A nonzero permission code is passed through
     * unchanged, an empty token becomes InvalidPushToken (3001), and a non-empty token is stored
     * in pushInfo before the completion gets 0.
     */
    fun registerPushToken(completion: (code: Int) -> Unit) {
        checkRuntimePermission { code ->
            if (code == 0) {
                requestPushToken { token ->
                    if (token.isNotEmpty()) {
                        PushManager.getInstance().pushInfo.pushToken = token
                        LogManager.getInstance().pushLog("[PushFirebase] Token registered: $token")
                        completion(0)
                    } else {
                        LogManager.getInstance().pushLog("[PushFirebase] Failed to get token")
                        completion(LFSDKPush.ErrorCodePush.InvalidPushToken.code)
                    }
                }
            } else {
                completion(code)
            }
        }
    }

    /**
     * Fetches the current FCM token asynchronously; the listener runs on the main thread once the
     * task finishes.
     */
    fun requestPushToken(completion: (token: String) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                LogManager.getInstance().pushLog("[PushFirebase] Token request failed: ${task.exception}")
                // Failure is reported as an empty token, which registerPushToken turns into
                // InvalidPushToken.
                completion("")
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result ?: ""
            LogManager.getInstance().pushLog("[PushFirebase] Token: $token")
            completion(token)
        }
    }

    /**
     * Registration completes asynchronously through the completion, while the topic subscription
     * starts without waiting for it and its result is only logged.
     */
    fun initPush(completion: (code: Int) -> Unit) {
        registerPushToken(completion)
        // Only non-Production build types subscribe to topic-android, so messages sent to that
        // topic reach only those builds.
        if (SdkConfigManager.getInstance().buildType != LFSDKCore.BuildType.Production) {
            registerTopics("topic-android")
        }
    }

    /**
     * The subscription runs without a callback to the caller, so its outcome is only written to
     * the log.
     */
    fun registerTopics(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                val msg = if (task.isSuccessful) {
                    "[PushFirebase] Subscribed: $topic"
                } else {
                    "[PushFirebase] Subscribe failed"
                }
                LogManager.getInstance().pushLog(msg)
            }
    }

    /**
     * The outcome is only logged, and the failure message does not name the topic.
     */
    fun unRegisterTopics(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task ->
                val msg = if (task.isSuccessful) {
                    "[PushFirebase] UnSubscribed: $topic"
                } else {
                    "[PushFirebase] UnSubscribe failed"
                }
                LogManager.getInstance().pushLog(msg)
            }
    }

    /**
     * Makes the same subscription as the one-argument overload, but after logging it passes
     * task.isSuccessful to the completion so callers can react to failure.
     */
    fun registerTopics(topic: String, completion: (isSuccessful: Boolean) -> Unit) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                val msg = if (task.isSuccessful) {
                    "[PushFirebase] Subscribed: $topic"
                } else {
                    "[PushFirebase] Subscribe failed"
                }
                LogManager.getInstance().pushLog(msg)
                completion(task.isSuccessful)
            }
    }
}
