/*
 * Checks SdkConfigManager and PluginWrapper before core init. The configuration holds empty
 * strings, BuildType.None and debugMode false. setBuildType reports OnSetBuildTypeFail with code
 * 1, and getSdkInfo still reports build type None.
 */
package com.quatebex.lfsdk.core

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.configuration.SdkConfigManager
import com.quatebex.lfsdk.core.plugin.PluginWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Core configuration before init (core never starts in this class). */
@RunWith(RobolectricTestRunner::class)
class CorePreconditionsTest {
    @Test
    fun beforeInitTheConfigurationIsEmptyAndSetBuildTypeFails() {
        Unreal.activity()
        val config = SdkConfigManager.getInstance()
        // Calling setDebugMode(true) before init leaves debugMode false, as the list below shows.
        PluginWrapper.setDebugMode(true)
        assertEquals(listOf<Any>("", "", LFSDKCore.BuildType.None, "", false), listOf(config.clientId, config.clientSecret, config.buildType, config.hostUrl, config.debugMode))
        PluginWrapper.setBuildType(1)
        assertEquals(1, JSONObject(Unreal.awaitCallback("OnSetBuildTypeFail")).getInt("code"))
        assertEquals("None", JSONObject(PluginWrapper.getSdkInfo()).getString("buildType"))
    }
}
