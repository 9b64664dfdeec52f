/*
 * Runs auth calls in two phases on one activity. After auth init but before core init, every call
 * answers with code 1000. After Unreal.initCore, with no user signed in, the same calls answer
 * with 1112.
 */
package com.quatebex.lfsdk.auth

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.auth.base.LFSDKAuth.PlatformType
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.auth.plugin.PluginWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Auth calls before core init (NotPrepared), then with no one logged in (NotYetLoggined). */
@RunWith(RobolectricTestRunner::class)
class AuthPreconditionsTest {
    /**
     * Makes three calls, then waits for each failure callback in turn and returns their messages
     * in that order.
     */
    private fun calls(): List<String> {
        PluginWrapper.checkAutoLogin()
        PluginWrapper.getMyProfile()
        PluginWrapper.agreeTerms()
        return listOf("OnCheckAutoLoginFail", "OnGetMyProfileFail", "OnAgreeTermsFail").map { Unreal.awaitCallback(it) }
    }

    @Test
    fun authIsNotPreparedBeforeCoreInitThenNotYetLoggined() {
        val activity = Unreal.activity()
        PluginWrapper.initSdk(activity)
        PluginWrapper.login(activity, PlatformType.Google)
        assertEquals(1000, JSONObject(Unreal.awaitCallback("OnLoginFail")).getInt("code"))
        var totp = 0
        // The callback is checked right after the call with no await, so its answer of 1000 has to
        // arrive synchronously.
        AuthManager.getInstance().totpLogin(activity, "http://127.0.0.1/verify") { code, _ -> totp = code }
        assertEquals(1000, totp)
        assertEquals(List(3) { "1000" }, calls())

        Unreal.initCore(activity)
        assertEquals(List(3) { "1112" }, calls())
        val codes = mutableListOf<Int>()
        AuthManager.getInstance().deactivate { code, _ -> codes.add(code) }
        AuthManager.getInstance().deactivateRevoke { code, _ -> codes.add(code) }
        assertEquals(listOf(1112, 1112), codes)
    }
}
