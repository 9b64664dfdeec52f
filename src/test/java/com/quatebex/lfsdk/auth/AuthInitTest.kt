/*
 * Checks that auth's initSdk alone, with no core init before it, reports OnSdkInitSuccess to the
 * host with the message "0".
 */
package com.quatebex.lfsdk.auth

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.auth.plugin.PluginWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInitTest {
    @Test
    fun initSdkReportsSuccessToUnreal() {
        PluginWrapper.initSdk(Unreal.activity())
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
    }
}
