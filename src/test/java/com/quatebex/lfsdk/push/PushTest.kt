/*
 * Tests the push module after core and push init. It covers token delivery and lookup, the
 * notification permission check, day and night status stored on the platform, language-based
 * topics, FCM topic subscription, the FirebaseMessaging service and PushInfo. initPush runs both
 * inits and waits for success. awaitAll gathers every payload of one callback name once a given
 * count is recorded, because several tests trigger the same callback twice.
 */
package com.quatebex.lfsdk.push

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.quatebex.lfsdk.CannedServer
import com.quatebex.lfsdk.GameActivity
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.push.entity.PushFirebase
import com.quatebex.lfsdk.push.entity.PushInfo
import com.quatebex.lfsdk.push.manager.PushManager
import com.quatebex.lfsdk.push.plugin.PluginWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The getter reads PushManager on every access, so it reflects a rotated token.
     */
    private val token get() = PushManager.getInstance().pushInfo.pushToken

    /** Core and push init as Unreal calls them, the token sent to the platform. */
    private fun initPush(language: String = "en"): GameActivity {
        val activity = Unreal.initCore()
        PluginWrapper.initSdk(activity, language)
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
        return activity
    }

    private fun awaitAll(name: String, count: Int): List<String> {
        // Callbacks are recorded as "name -> payload" strings; this waits for count matches, then
        // returns their payloads in order with the prefix removed.
        Unreal.await { Unreal.callbacks().count { it.startsWith("$name -> ") } >= count }
        return Unreal.callbacks().filter { it.startsWith("$name -> ") }.map { it.removePrefix("$name -> ") }
    }

    @Test
    fun initSdkWithActivitySendsTheTokenToThePlatform() {
        initPush("ko")
        assertTrue(token.isNotEmpty())
        // The language given to initSdk is stored alongside the token on the platform.
        assertEquals("ko", Unreal.platform.pushTokens.getValue(token).language)
    }

    @Test
    fun getPushTokenInBothFormsAndGetVersionAnswer() {
        val activity = initPush()
        assertEquals(token, PluginWrapper.getPushToken())
        PluginWrapper.getPushToken(activity)
        // Two OnGetPushToken payloads are expected, one per form, so the no-argument call both
        // returns the token and reports it to Unreal.
        assertEquals(listOf(token, token), awaitAll("OnGetPushToken", 2))
        assertEquals("0.7.0(38)", PluginWrapper.getVersion())
    }

    @Test
    fun isAllowPushFollowsTheNotificationPermission() {
        val activity = initPush()
        // Until POST_NOTIFICATIONS is granted, isAllowPush is false.
        assertFalse(PluginWrapper.isAllowPush())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(PluginWrapper.isAllowPush())
    }

    @Test
    fun theUsersAnswerToThePermissionPromptReachesUnreal() {
        val activity = initPush()
        // A denial for request code 2000 reports OnSdkInitFail with code 3002.
        activity.onRequestPermissionsResult(2000, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("3002", Unreal.awaitCallback("OnSdkInitFail"))
    }

    @Test
    fun pushStatusIsStoredAndReadBackFromThePlatformInBothForms() {
        val activity = initPush()
        // With day off and night on, the platform stores status 0 and night_status 1; reading the
        // status back also updates isOn and isOnNight in pushInfo.
        PluginWrapper.setPushStatus(false, true)
        assertEquals("0", Unreal.awaitCallback("OnSetPushStatsSuccess"))
        assertEquals(0 to 1, Unreal.platform.pushTokens.getValue(token).let { it.status to it.nightStatus })
        PluginWrapper.getPushStatus()
        val status = JSONObject(Unreal.awaitCallback("OnGetPushStatus"))
        assertEquals(0 to 1, status.getInt("status") to status.getInt("night_status"))
        assertFalse(PushManager.getInstance().pushInfo.isOn)
        assertTrue(PushManager.getInstance().pushInfo.isOnNight)

        // The activity forms behave the same way; awaitAll is needed because OnSetPushStatsSuccess
        // now appears a second time.
        PluginWrapper.setPushStatus(activity, true, false)
        assertEquals(2, awaitAll("OnSetPushStatsSuccess", 2).size)
        assertEquals(1 to 0, Unreal.platform.pushTokens.getValue(token).let { it.status to it.nightStatus })
        PluginWrapper.getPushStatus(activity)
        assertEquals(1, JSONObject(awaitAll("OnGetPushStatus", 2)[1]).getInt("status"))
    }

    @Test
    fun topicsComeFromThePlatformAndFollowTheLanguage() {
        initPush("en")
        PluginWrapper.getPushTopics()
        // Topic names carry the language suffix, so en gives notice_en and, after setLanguage, ja
        // gives notice_ja.
        assertEquals("[\"notice_en\"]", Unreal.awaitCallback("OnGetPushTopics"))
        PluginWrapper.setLanguage("ja")
        // Waiting for the platform's stored language keeps the second topics request from racing
        // the update.
        Unreal.await { Unreal.platform.pushTokens.getValue(token).language == "ja" }
        PluginWrapper.getPushTopics()
        assertEquals("[\"notice_ja\"]", awaitAll("OnGetPushTopics", 2)[1])
    }

    @Test
    fun subscribeAndUnsubscribeGoThroughFcm() {
        initPush()
        PluginWrapper.subscribePushTopic("news")
        assertEquals("0", Unreal.awaitCallback("OnSubscribePushTopicSuccess"))
        assertTrue("news" in FirebaseMessaging.getInstance().topics)
        PluginWrapper.unsubscribePushTopic("news")
        Unreal.await()
        // Unsubscribing reports its own success callback and removes the topic from
        // FirebaseMessaging.
        assertEquals("0", Unreal.awaitCallback("OnUnsubscribePushTopicSuccess"))
        assertFalse("news" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun theFcmServiceCachesNewTokensAndPostsNotifications() {
        val context = Unreal.initCore().applicationContext
        // PushManager is initialised directly, with a callback that ignores the outcome.
        PushManager.getInstance().initSdk(context, "en") { _, _ -> }
        val service = Robolectric.buildService(PushFirebase::class.java).create().get()
        // A token delivered to the service replaces the cached one.
        service.onNewToken("rotated-token")
        assertEquals("rotated-token", token)

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A data-only message posts no notification.
        service.onMessageReceived(RemoteMessage("m1", null, mapOf("k" to "v")))
        assertEquals(0, notifications.allNotifications.size)

        // An app icon and a launcher activity are registered so that a notification message has an
        // icon and a tap target.
        val appInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo
        appInfo.icon = android.R.drawable.sym_def_app_icon
        val launcher = ComponentName(context, GameActivity::class.java)
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        service.onMessageReceived(RemoteMessage("m2", RemoteMessage.Notification("Hello", "World")))
        val plain = notifications.allNotifications.single()
        assertEquals("Hello", shadowOf(plain).contentTitle)
        // A tap opens the app's launcher activity.
        assertTrue(shadowOf(plain.contentIntent).isActivityIntent)
        assertEquals(launcher, shadowOf(plain.contentIntent).savedIntent.component)
        // Without icon metadata, the small icon is the application icon.
        assertEquals(android.R.drawable.sym_def_app_icon, plain.smallIcon.resId)

        // Firebase's default notification icon and color metadata replace the app icon and set the
        // notification color.
        appInfo.metaData = Bundle().apply {
            putInt("com.google.firebase.messaging.default_notification_icon", android.R.drawable.ic_dialog_info)
            putInt("com.google.firebase.messaging.default_notification_color", android.R.color.holo_red_dark)
        }
        service.onMessageReceived(RemoteMessage("m3", RemoteMessage.Notification("Custom", "Icon")))
        // single() still holds, so the new notification replaces the earlier one instead of adding
        // a second.
        val custom = notifications.allNotifications.single()
        assertEquals(android.R.drawable.ic_dialog_info, custom.smallIcon.resId)
        assertEquals(context.getColor(android.R.color.holo_red_dark), custom.color)
    }

    @Test
    fun aStatusAnswerWithoutItsKeysMeansOnByDayAndOffByNight() {
        val activity = initPush()
        PluginWrapper.setPushStatus(false, true)
        Unreal.awaitCallback("OnSetPushStatsSuccess")
        CannedServer(200, "{}").use { server ->
            activity.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE).edit().putString("push", server.baseUrl).commit()
            PluginWrapper.getPushStatus()
            assertEquals("{}", Unreal.awaitCallback("OnGetPushStatus"))
        }
        // The reply {} lacks both keys, so isOn becomes true and isOnNight false, even though the
        // last stored status was off by day and on by night.
        assertTrue(PushManager.getInstance().pushInfo.isOn)
        assertFalse(PushManager.getInstance().pushInfo.isOnNight)
    }

    @Test
    fun pushInfoPrintsJsonAndClearsToItsDefaults() {
        val info = PushInfo(type = 1, isAllow = false, pushToken = "t", isOn = false, isOnNight = true)
        val json = JSONObject(info.toString())
        // toString renders every field as JSON, with type as a number and the flags as booleans.
        assertEquals(listOf<Any>(1, false, "t", false, true), listOf("type", "isAllow", "pushToken", "isOn", "isOnNight").map { json.get(it) })
        info.clear()
        // clear() resets every field, so the instance compares equal by value with a default
        // PushInfo().
        assertEquals(PushInfo(), info)
    }
}
