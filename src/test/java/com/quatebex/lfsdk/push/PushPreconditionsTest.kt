/*
 * Checks the push status error codes in order. Before core init, both the getter and the setter
 * report 3000. After Unreal.initCore, but without push init, both report 3001. The activity-taking
 * forms are used first and the no-argument forms after.
 */
package com.quatebex.lfsdk.push

import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.push.plugin.PluginWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Push status before core init, then without a push token (push init never runs in this class). */
@RunWith(RobolectricTestRunner::class)
class PushPreconditionsTest {
    @Test
    fun pushStatusIsNotPreparedBeforeCoreInitThenNeedsAToken() {
        val activity = Unreal.activity()
        PluginWrapper.getPushStatus(activity)
        PluginWrapper.setPushStatus(activity, true, true)
        assertEquals("3000", Unreal.awaitCallback("OnGetPushStatus"))
        assertEquals("3000", Unreal.awaitCallback("OnSetPushStatusFail"))
        // Core init runs on the same activity, so only the missing push token separates the second
        // pair of calls from a working setup.
        Unreal.initCore(activity)
        PluginWrapper.getPushStatus()
        PluginWrapper.setPushStatus(true, true)
        assertEquals("3001", Unreal.awaitCallback("OnGetPushStatus"))
        assertEquals("3001", Unreal.awaitCallback("OnSetPushStatusFail"))
    }
}
