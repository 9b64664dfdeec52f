package com.quatebex.lfsdk

import android.app.Activity
import android.os.Looper
import com.quatebex.lfsdk.core.log.LogManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays Unreal's side in tests: its activity, and the callbacks that reach it. */
object Unreal {
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Callbacks that reached "Unreal" so far, as "name -> message". */
    fun callbacks(): List<String> =
        LogManager.getInstance().getLogs().lines().filter { it.startsWith("Callback: ") }.map { it.removePrefix("Callback: ") }

    /** Runs the main looper until [done] holds (network answers arrive on worker threads), then idles it. */
    fun await(seconds: Int = 10, done: () -> Boolean = { true }): Boolean {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > until) return false
            Thread.sleep(20)
        }
    }

    /** Waits for the first callback named [name] and returns its message. */
    fun awaitCallback(name: String): String {
        await { callbacks().any { it.startsWith("$name -> ") } }
        return callbacks().first { it.startsWith("$name -> ") }.removePrefix("$name -> ")
    }
}
