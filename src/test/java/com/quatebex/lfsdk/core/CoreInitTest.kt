package com.quatebex.lfsdk.core

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.core.plugin.PluginWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreInitTest {
    @Test
    fun initSdkReportsSuccessToUnreal() {
        PluginWrapper.initSdk(Unreal.activity(), "client", "secret", 0, false, "app", "1.0", "dev", 0)
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
    }
}
