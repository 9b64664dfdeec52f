/*
 * Wraps Firebase Analytics as a singleton that turns JSON strings into Bundles and logs them as
 * events. initManager must succeed first, because until then the analytics handle is null and
 * events are silently skipped. Every failure, including bad JSON, is caught and only written to
 * LogManager.
 */
package com.quatebex.lfsdk.core.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.quatebex.lfsdk.core.base.LFSDKCore
import com.quatebex.lfsdk.core.log.LogManager
import org.json.JSONObject

class FirebaseManager private constructor() {
    
    private object Holder {
        val instance = FirebaseManager()
    }
    
    private var firebaseAnalytics: FirebaseAnalytics? = null
    
    companion object {
        @JvmStatic
        fun getInstance(): FirebaseManager = Holder.instance
    }
    
    /**
     * Any throwable from Firebase setup is caught and logged, leaving the handle null.
     */
    fun initManager(context: Context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            LogManager.getInstance().pushLog("Firebase Analytics initialized")
        } catch (t: Throwable) {
            LogManager.getInstance().pushLog("Firebase Analytics init failed: ${t.message}")
        }
    }
    
    fun sendCustomEventLog(event: String, parameters: String) {
        try {
            val jsonParams = JSONObject(parameters)
            val bundle = Bundle()
            
            // org.json parses whole numbers as Int or Long and decimals as Double, while booleans,
            // nulls and nested values fall to toString, e.g. {"n":5,"r":0.5,"ok":true} gives long
            // n=5, double r=0.5 and string ok="true".
            jsonParams.keys().forEach { key ->
                val value = jsonParams.get(key)
                when (value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putLong(key, value.toLong())
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    else -> bundle.putString(key, value.toString())
                }
            }
            
            firebaseAnalytics?.logEvent(event, bundle)
            LogManager.getInstance().pushLog("Sent custom event: $event")
        } catch (t: Throwable) {
            LogManager.getInstance().pushLog("Failed to send custom event: ${t.message}")
        }
    }
    
    fun sendEventLog(type: Int, data: String) {
        try {
            if (type == LFSDKCore.EventType.LevelUp.code) {
                val jsonParams = JSONObject(data)
                val bundle = Bundle()
                // Missing or non-numeric fields fall back to level 0 and an empty character
                // instead of failing.
                bundle.putLong("level", jsonParams.optInt("level", 0).toLong())
                bundle.putString("character", jsonParams.optString("character", ""))
                firebaseAnalytics?.logEvent("level_up", bundle)
            } else if (type == LFSDKCore.EventType.Custom.code) {
                // Custom events all share one fixed name, and their errors are caught inside
                // sendCustomEventLog, not here.
                sendCustomEventLog("custom_event", data)
            } else {
                LogManager.getInstance().pushLog("Unknown event type: $type")
            }
        } catch (t: Throwable) {
            LogManager.getInstance().pushLog("Failed to send event log: ${t.message}")
        }
    }
}
