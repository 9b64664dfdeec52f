/*
 * Runs core init and waits for its success, then starts auth, billing and push init on the same
 * activity. It waits until at least four callbacks whose names start with OnSdkInit have arrived,
 * prints every recorded callback and stops Unreal.platform.
 */
package com.quatebex.lfsdk.example

import com.quatebex.lfsdk.Unreal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays Unreal's part, outside the test run: starts the platform stand-in, points the SDK at it,
 * starts every module from a game activity as Unreal does, and prints each callback that reaches
 * "Unreal". Run it with: mvn -q test -Dtest=UnrealHostExample
 */
@RunWith(RobolectricTestRunner::class)
class UnrealHostExample {
    @Test
    fun run() {
        val activity = Unreal.activity()
        println("Platform stand-in at ${Unreal.platform.baseUrl}")
        com.quatebex.lfsdk.core.plugin.PluginWrapper.initSdk(activity, "example-client", "example-secret", 0, true, "example-app", "1.0", "dev", 0)
        Unreal.awaitCallback("OnSdkInitSuccess")
        com.quatebex.lfsdk.auth.plugin.PluginWrapper.initSdk(activity)
        com.quatebex.lfsdk.billing.plugin.PluginWrapper.initSdk(activity)
        com.quatebex.lfsdk.push.plugin.PluginWrapper.initSdk(activity, "en")
        // Four covers core plus the three modules; any callback starting with OnSdkInit counts,
        // including OnSdkInitFail, so the wait ends even when a module init fails.
        Unreal.await { Unreal.callbacks().count { it.startsWith("OnSdkInit") } >= 4 }
        Unreal.callbacks().forEach { println("Unreal <- $it") }
        Unreal.platform.stop()
    }
}
