/*
 * Checks that billing calls made without core init fail with code 2000.
 */
package com.quatebex.lfsdk.billing

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.billing.plugin.PluginWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Billing calls before core init (core never starts in this class). */
@RunWith(RobolectricTestRunner::class)
class BillingPreconditionsTest {
    @Test
    fun billingIsNotPreparedBeforeCoreInit() {
        PluginWrapper.initSdk(Unreal.activity())
        PluginWrapper.getItemInfo("u1", "gem")
        PluginWrapper.purchaseItem("u1", "gem", "KR", "ko", "", "g", "c", "n")
        PluginWrapper.consumeItem("u1", "pk")
        // This waits for four callbacks: init's success plus three failures. Both OnBillingFail
        // answers, from getItemInfo and purchaseItem, carry 2000, and consumeItem answers through
        // OnConsumeFail.
        Unreal.await { Unreal.callbacks().size >= 4 }
        assertEquals(listOf(2000, 2000), Unreal.callbacks().filter { it.startsWith("OnBillingFail") }.map { JSONObject(it.substringAfter("-> ")).getInt("code") })
        assertEquals(2000, JSONObject(Unreal.awaitCallback("OnConsumeFail")).getInt("code"))
    }
}
