// Stand-in for Firebase's FirebaseApp (com.google.firebase), which this build cannot fetch.
// It only remembers the application context that the other Firebase stand-ins read.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            // Never null here; Firebase returns null when no default options can be found.
            return app ?: FirebaseApp(context.applicationContext).also { app = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            app ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
