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
        val activity = Unreal.activity()
        com.quatebex.lfsdk.core.plugin.PluginWrapper.initSdk(activity, "client", "secret", 0, false, "app", "1.0", "dev", 0)
        PluginWrapper.initSdk(activity.applicationContext, "en")
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
        assertTrue(PushManager.getInstance().pushInfo.pushToken.isNotEmpty())
    }
}
