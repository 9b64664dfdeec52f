// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which this build cannot
// fetch. It hands out one registration token per install (kept in the app's preferences) and
// records topic subscriptions; messages are delivered by calling the service's callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    /** Topics this install is subscribed to. */
    val topics: MutableSet<String> = linkedSetOf()

    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
            // A new token is never passed to FirebaseMessagingService.onNewToken, which Firebase
            // calls whenever it makes one.
            val token = prefs.getString("token", null)
                ?: ("fcm-" + UUID.randomUUID()).also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    fun subscribeToTopic(topic: String): Task<Void> {
        // Any topic name is taken; Firebase rejects names outside its allowed pattern.
        synchronized(topics) { topics.add(topic) }
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        synchronized(topics) { topics.remove(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        @Volatile private var instance: FirebaseMessaging? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
            ?: FirebaseMessaging(FirebaseApp.getInstance().applicationContext).also { instance = it }
    }
}

class RemoteMessage(val messageId: String?, val notification: Notification?, val data: Map<String, String> = emptyMap()) {
    class Notification(val title: String?, val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
