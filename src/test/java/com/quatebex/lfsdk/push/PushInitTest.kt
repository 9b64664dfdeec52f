/*
 * Checks push init given an application context instead of an activity. After core init, it still
 * reports OnSdkInitSuccess "0" and holds a token. Unreal.platform records no push token, so with
 * only a context the token is not sent to the platform.
 */
package com.quatebex.lfsdk.push

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.push.manager.PushManager
import com.quatebex.lfsdk.push.plugin.PluginWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushInitTest {
    @Test
    fun initSdkWithContextGetsTheTokenAndReportsSuccess() {
        val activity = Unreal.initCore()
        PluginWrapper.initSdk(activity.applicationContext, "en")
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
        assertTrue(PushManager.getInstance().pushInfo.pushToken.isNotEmpty())
        assertTrue(Unreal.platform.pushTokens.isEmpty())
    }
}
