// Stand-in for the Facebook SDK's core classes (com.facebook), under the short names this code
// imports, which this build cannot fetch: y = CallbackManager, a0 = FacebookCallback,
// c0 = FacebookException, l0 = HttpMethod, AccessToken, GraphRequest. The Graph API is replaced
// by the profiles that sign-in results bring (see login/Login.kt); nothing goes to a network.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.facebook.login.x
import org.json.JSONObject

open class c0(message: String?) : RuntimeException(message)

enum class l0 { GET, POST, DELETE }

interface a0<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: c0)
}

interface y {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    companion object a {
        fun a(): y = object : y {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
                requestCode == x.REQUEST_CODE && x.j.c().deliver(resultCode, data)
        }
    }
}

class AccessToken(private val token: String, val userId: String, private val expiresAt: Long) {
    /** The token string. */
    fun t(): String = token

    /** Whether the token has expired. */
    fun v(): Boolean = System.currentTimeMillis() >= expiresAt

    companion object m {
        private var current: AccessToken? = null

        /** The token of the signed-in user, if any. */
        fun e(): AccessToken? = current

        internal fun set(token: AccessToken?) {
            current = token
        }
    }
}

class GraphResponse(val jsonObject: JSONObject?, val error: c0?)

class GraphRequest(
    val accessToken: AccessToken?,
    val graphPath: String?,
    var parameters: Bundle,
    val httpMethod: l0,
    private val callback: b_2?
) {
    fun interface b_2 { fun onCompleted(response: GraphResponse) }

    fun interface d { fun onCompleted(obj: JSONObject?, response: GraphResponse) }

    class ParcelableResourceWithMimeType<T : Parcelable>(val resource: T, val mimeType: String) : Parcelable {
        override fun describeContents(): Int = Parcelable.CONTENTS_FILE_DESCRIPTOR
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(mimeType)
            out.writeParcelable(resource, flags)
        }
    }

    /** Sets the request's parameters. */
    fun G(parameters: Bundle) {
        this.parameters = parameters
    }

    /** Runs the request; the callback gets the answer on the main thread. */
    fun k() {
        val profile = accessToken?.let { profiles[it.t()] }?.takeIf { graphPath == "me" && httpMethod == l0.GET }
        val fields = parameters.getString("fields")?.split(',')?.map { it.trim() }
        val answer = profile?.let { p -> JSONObject().also { o -> p.keys().forEach { if (fields == null || it in fields) o.put(it, p.get(it)) } } }
        val response = GraphResponse(answer, if (answer == null) c0("Unknown path or token: $graphPath") else null)
        Handler(Looper.getMainLooper()).post { callback?.onCompleted(response) }
    }

    companion object n {
        /** Profiles of signed-in users by access token, as the sign-in results bring them. */
        internal val profiles = mutableMapOf<String, JSONObject>()

        /** A GET of "me" for the token's user. */
        fun y(accessToken: AccessToken?, callback: d?): GraphRequest =
            GraphRequest(accessToken, "me", Bundle(), l0.GET) { response -> callback?.onCompleted(response.jsonObject, response) }
    }
}
