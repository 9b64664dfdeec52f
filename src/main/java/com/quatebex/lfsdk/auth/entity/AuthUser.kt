/*
 * Holds a signed-in user's identity, tokens and account flags as mutable fields that can be reset
 * in place and serialized to a JSON string for a login callback. Clearing restores every field to
 * its constructor default, so a cleared instance serializes the same as a new one.
 */
package com.quatebex.lfsdk.auth.entity

import org.json.JSONObject

data class AuthUser(
    var uid: String = "",
    var platformUid: String = "",
    var provider: String = "",
    var name: String = "",
    var email: String = "",
    var idToken: String = "",
    var accessToken: String = "",
    var refreshToken: String = "",
    var userInfos: String = "",
    var isAgreedTerms: Boolean = false,
    var blocked: Boolean = false,
    var quit: Boolean = false,
    var twoFactorStatus: Int = 0,
    var isVerificationRequired: Boolean = true,
    var verificationWebViewUrl: String = "",
    var loginCountry: String = ""
) {

    fun clear() {
        uid = ""
        platformUid = ""
        provider = ""
        name = ""
        email = ""
        idToken = ""
        accessToken = ""
        refreshToken = ""
        userInfos = ""
        isAgreedTerms = false
        blocked = false
        quit = false
        twoFactorStatus = 0
        // Unlike the other flags, this resets to true, matching its constructor default.
        isVerificationRequired = true
        verificationWebViewUrl = ""
        loginCountry = ""
    }

    fun toLoginCallbackJson(): String {
        // Empty or unparsable userInfos text becomes an empty object, so the callback always nests
        // an object rather than raw text.
        val userInfosObject = try {
            if (userInfos.isNotEmpty()) JSONObject(userInfos) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }

        return JSONObject().apply {
            put("uid", uid)
            // Falls back to uid when no platform uid is set
            put("platformUid", platformUid.ifEmpty { uid })
            put("provider", provider)
            put("name", name)
            put("email", email)
            put("idToken", idToken)
            put("accessToken", accessToken)
            put("refreshToken", refreshToken)
            put("userInfos", userInfosObject)
            put("isAgreedTerms", isAgreedTerms)
            // These keys take an "is" prefix that the field names lack.
            put("isBlocked", blocked)
            put("isQuit", quit)
            put("twoFactorStatus", twoFactorStatus)
            put("isVerificationRequired", isVerificationRequired)
            put("loginCountry", loginCountry)
        }.toString()
    }
}
