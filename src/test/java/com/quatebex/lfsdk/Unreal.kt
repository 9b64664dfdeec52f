/*
 * Drives the SDK from the host's side in Robolectric tests. GameActivity forwards activity
 * results, back presses, resume and permission results to the SDK. The Unreal object builds such
 * activities, points the SDK at one shared local platform server, and reads the SDK's callbacks
 * back from the "LFSDK" log tag. Tests call activity() or initCore() first, then make SDK calls
 * and wait with await or awaitCallback, because answers come on worker threads and reach callbacks
 * through the main looper.
 */
package com.quatebex.lfsdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.core.log.LogManager
import com.quatebex.lfsdk.core.webview.WebViewManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.platform.PlatformServer

/** Stands in for Unreal's game activity: forwards the activity callbacks the SDK needs. */
open class GameActivity : Activity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AuthManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!WebViewManager.onBackPressed()) super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        com.quatebex.lfsdk.billing.plugin.PluginWrapper.onResume(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        com.quatebex.lfsdk.push.plugin.PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

/** Plays Unreal's side in tests: its activity, the platform it talks to, and the callbacks that reach it. */
object Unreal {
    /** The platform stand-in, started on first use; the SDK is pointed at it through lfsdk.hostUrl. */
    val platform: PlatformServer by lazy { PlatformServer().start() }

    /** A new game activity; callbacks from earlier tests are forgotten. */
    fun activity(): GameActivity {
        forget()
        // This is set before the activity is built, so the SDK sees the platform address when it
        // starts. Every call sets the same address, because platform is created only once.
        System.setProperty("lfsdk.hostUrl", platform.baseUrl)
        return Robolectric.buildActivity(GameActivity::class.java).setup().get()
    }

    /** Core init as Unreal calls it (Dev build), waited for; its callback is then forgotten. */
    fun initCore(activity: GameActivity = activity()): GameActivity {
        // The arguments are passed positionally, as Unreal passes them. Forgetting afterwards
        // keeps this init's OnSdkInitSuccess out of the caller's own awaitCallback lookups.
        com.quatebex.lfsdk.core.plugin.PluginWrapper.initSdk(activity, "client", "secret", 0, false, "app", "1.0", "dev", 0)
        awaitCallback("OnSdkInitSuccess")
        forget()
        return activity
    }

    /** Callbacks that reached "Unreal" so far, as "name -> message" (LogManager also logs each to logcat). */
    fun callbacks(): List<String> =
        ShadowLog.getLogsForTag("LFSDK").map { it.msg }.filter { it.startsWith("Callback: ") }.map { it.removePrefix("Callback: ") }

    /** Forgets the callbacks and log lines so far. */
    fun forget() {
        LogManager.getInstance().clearLogs()
        ShadowLog.clear()
    }

    /** Runs the main looper until [done] holds (network answers arrive on worker threads), then idles it. */
    fun await(seconds: Int = 10, done: () -> Boolean = { true }): Boolean {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Idling runs the messages already posted to the main looper, which is where answers
            // from worker threads hand off their callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // On timeout this returns false instead of throwing; awaitCallback then fails in
            // first() with NoSuchElementException.
            if (System.currentTimeMillis() > until) return false
            Thread.sleep(20)
        }
    }

    /** Lets [seconds] pass on the main looper, running what was posted for that time. */
    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

    /** Waits for the first callback named [name] and returns its message. */
    fun awaitCallback(name: String): String {
        // Matching on "name -> " stops a name from matching a longer one: "OnLogin -> " does not
        // match "OnLoginSuccess -> ...".
        await { callbacks().any { it.startsWith("$name -> ") } }
        return callbacks().first { it.startsWith("$name -> ") }.removePrefix("$name -> ")
    }
}
