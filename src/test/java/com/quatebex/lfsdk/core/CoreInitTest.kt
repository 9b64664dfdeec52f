/*
 * Checks core init through PluginWrapper. Each test calls initSdk, waits for OnSdkInitSuccess with
 * payload "0", then reads the auth, account and push hosts from the SDK's shared preferences. When
 * the domain list is reachable, all three hosts equal the platform base URL. When it is
 * unreachable, init still succeeds but no host is stored.
 */
package com.quatebex.lfsdk.core

import android.content.Context
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.core.plugin.PluginWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreInitTest {
    /**
     * Reads the three host keys in a fixed order, so the result compares directly with a
     * three-element list; a missing key gives null.
     */
    private fun hosts(activity: android.app.Activity) = activity.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)
        .let { prefs -> listOf("auth", "account", "push").map { prefs.getString(it, null) } }

    @Test
    fun initSdkStoresTheServiceHostsFromTheDomainListAndReportsSuccess() {
        val activity = Unreal.activity()
        PluginWrapper.initSdk(activity, "client", "secret", 0, false, "app", "1.0", "dev", 0)
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
        assertEquals(List(3) { Unreal.platform.baseUrl }, hosts(activity))
    }

    @Test
    fun initSdkStillSucceedsWhenTheDomainListIsUnreachable() {
        val activity = Unreal.activity()
        // Port 1 on loopback refuses connections, so the domain list cannot be fetched; the
        // property is set before initSdk so that call sees it.
        System.setProperty("lfsdk.hostUrl", "http://127.0.0.1:1")
        PluginWrapper.initSdk(activity, "client", "secret", 0, false, "app", "1.0", "dev", 0)
        assertEquals("0", Unreal.awaitCallback("OnSdkInitSuccess"))
        assertEquals(listOf(null, null, null), hosts(activity))
    }
}
