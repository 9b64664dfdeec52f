/*
 * Checks that billing's initSdk, without core init, reports "0" through OnSdkInitSuccess and then
 * logs that the store is connected. The log line can come after the callback, so it is awaited
 * separately.
 */
package com.quatebex.lfsdk.billing

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.billing.plugin.PluginWrapper
import com.quatebex.lfsdk.core.log.LogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingInitTest {
    @Test
    fun initSdkConnectsTheStoreAndReportsSuccess() {
        PluginWrapper.initSdk(Unreal.activity())
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
        assertTrue(Unreal.await { "Billing store initialized successfully" in LogManager.getInstance().getLogs() })
    }
}
