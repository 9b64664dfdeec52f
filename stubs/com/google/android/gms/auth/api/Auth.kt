// Stand-in for Google Sign-In's Auth entry point (com.google.android.gms.auth.api), which this
// build cannot fetch. The sign-in screen's result Intent carries the account; see GoogleSignIn.kt.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApiImpl()

    class GoogleSignInApiImpl internal constructor() {
        /** Reads the account that the sign-in screen put in its result; none means the sign-in failed. */
        fun getSignInResultFromIntent(data: Intent): GoogleSignInResult =
            GoogleSignInResult(GoogleSignInAccount.fromIntent(data))
    }
}
