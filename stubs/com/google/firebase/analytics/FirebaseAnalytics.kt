// Stand-in for Firebase Analytics (com.google.firebase.analytics), which this build cannot fetch.
// Each logged event is recorded in memory and written to logcat; nothing leaves the device.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /** Events logged so far in this process, oldest first, as (name, parameters). */
    val events: MutableList<Pair<String, Bundle>> = mutableListOf()

    /**
     * Any event name is recorded; Firebase Analytics drops events with invalid or reserved names.
     */
    fun logEvent(name: String, params: Bundle?) {
        val bundle = Bundle(params ?: Bundle())
        synchronized(events) { events.add(name to bundle) }
        Log.i("FirebaseAnalytics", "logEvent $name ${bundle.keySet().associateWith { bundle.get(it) }}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
