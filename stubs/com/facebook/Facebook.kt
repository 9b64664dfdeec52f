// Stand-in for the Facebook SDK's core classes (com.facebook): CallbackManager, FacebookCallback,
// FacebookException, HttpMethod, AccessToken, GraphRequest. The Graph API is replaced by the
// profiles that sign-in results bring (see login/Login.kt); nothing goes to a network.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.facebook.login.LoginManager
import org.json.JSONObject

open class FacebookException(message: String?) : RuntimeException(message)

enum class HttpMethod { GET, POST, DELETE }

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
                requestCode == LoginManager.REQUEST_CODE && LoginManager.getInstance().deliver(resultCode, data)
        }
    }
}

class AccessToken(val token: String, val userId: String, private val expiresAt: Long) {
    /** Whether the token has expired. */
    val isExpired: Boolean get() = System.currentTimeMillis() >= expiresAt

    companion object {
        /**
         * Held in memory only, so it is gone when the process ends; the SDK caches the current
         * token and restores it on later launches.
         */
        private var current: AccessToken? = null

        /** The token of the signed-in user, if any. */
        fun getCurrentAccessToken(): AccessToken? = current

        internal fun set(token: AccessToken?) {
            current = token
        }
    }
}

class GraphResponse(val jsonObject: JSONObject?, val error: FacebookException?)

class GraphRequest(
    val accessToken: AccessToken?,
    val graphPath: String?,
    var parameters: Bundle,
    val httpMethod: HttpMethod,
    private val callback: Callback?
) {
    fun interface Callback { fun onCompleted(response: GraphResponse) }

    fun interface GraphJSONObjectCallback { fun onCompleted(obj: JSONObject?, response: GraphResponse) }

    class ParcelableResourceWithMimeType<T : Parcelable>(val resource: T, val mimeType: String) : Parcelable {
        override fun describeContents(): Int = Parcelable.CONTENTS_FILE_DESCRIPTOR
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(mimeType)
            out.writeParcelable(resource, flags)
        }
    }

    /** Runs the request; the callback gets the answer on the main thread. */
    fun executeAsync() {
        val profile = accessToken?.let { profiles[it.token] }?.takeIf { graphPath == "me" && httpMethod == HttpMethod.GET }
        val fields = parameters.getString("fields")?.split(',')?.map { it.trim() }
        // With no fields parameter every stored field, email included, comes back; the Graph API
        // answers /me with only id and name then.
        val answer = profile?.let { p -> JSONObject().also { o -> p.keys().forEach { if (fields == null || it in fields) o.put(it, p.get(it)) } } }
        val response = GraphResponse(answer, if (answer == null) FacebookException("Unknown path or token: $graphPath") else null)
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(response) }
    }

    companion object {
        /** Profiles of signed-in users by access token, as the sign-in results bring them. */
        internal val profiles = mutableMapOf<String, JSONObject>()

        /** A GET of "me" for the token's user. */
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, "me", Bundle(), HttpMethod.GET) { response -> callback?.onCompleted(response.jsonObject, response) }
    }
}
