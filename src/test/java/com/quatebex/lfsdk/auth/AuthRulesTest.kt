/*
 * Checks how auth reads replies and related data. userInfoFrom points the SDK's "auth" address at
 * a CannedServer, and the tests then check the fields AuthManager.user took from the reply, or the
 * code and message the callback got. Other tests cover LanguageCode lookups and the JSON AuthUser
 * builds for the login callback.
 */
package com.quatebex.lfsdk.auth

import android.content.Context
import com.quatebex.lfsdk.CannedServer
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.auth.base.LanguageCode
import com.quatebex.lfsdk.auth.entity.AuthPlatform
import com.quatebex.lfsdk.auth.entity.AuthUser
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.auth.plugin.PluginWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private val user get() = AuthManager.getInstance().user

    /** Asks AuthPlatform.getUserInfo of a platform that answers [status] and [body]; returns (code, message). */
    private fun userInfoFrom(status: Int, body: String): Pair<Int, String> = CannedServer(status, body).use { server ->
        val activity = Unreal.initCore()
        PluginWrapper.initSdk(activity)
        user.clear()
        // The canned server's address is stored under the "auth" preference key after init, and
        // user.clear() runs before it, so each call starts from an empty user and its request goes
        // to that server.
        activity.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE).edit().putString("auth", server.baseUrl).commit()
        var answer: Pair<Int, String>? = null
        AuthPlatform().getUserInfo { code, message -> answer = code to message }
        Unreal.await { answer != null }
        answer!!
    }

    @Test
    fun userInfoIsReadFromEachShapeTheParserAccepts() {
        // The same user_info/token_info payload is tried three ways, wrapped in "result", wrapped
        // in "data" and bare, and each must give the same fields.
        for (wrap in listOf<(JSONObject) -> JSONObject>({ JSONObject().put("result", it) }, { JSONObject().put("data", it) }, { it })) {
            userInfoFrom(200, wrap(JSONObject().put("user_info", JSONObject().put("user_id", "u1").put("join_type", 3).put("policy_agree", "true").put("quit", 1))
                .put("token_info", JSONObject().put("access_token", "at1")).put("login_country", "KR")).toString())
            // Both uid and platformUid take user_id, and policy_agree "true" and quit 1 both read
            // as true.
            assertEquals(listOf<Any>("u1", "u1", "Facebook", true, true, "at1", "KR"),
                listOf(user.uid, user.platformUid, user.provider, user.isAgreedTerms, user.quit, user.accessToken, user.loginCountry))
        }
        // This reply has only platformUid, a numeric policy_agree and nested user_infos;
        // two_factor_status and verification_info's required and url are read from inside
        // user_infos.
        userInfoFrom(200, """{"result":{"platformUid":"u2","policy_agree":1,"user_infos":{"two_factor_status":2,"verification_info":{"required":false,"url":"https://v"}}}}""")
        assertEquals(listOf<Any>("u2", true, 2, false, "https://v"), listOf(user.platformUid, user.isAgreedTerms, user.twoFactorStatus, user.isVerificationRequired, user.verificationWebViewUrl))
        // An empty user_id stays empty, and policy_agree 0 reads as false.
        userInfoFrom(200, """{"user_id":"","policy_agree":0,"is_verification_required":false}""")
        assertEquals(listOf<Any>("", false, false), listOf(user.uid, user.isAgreedTerms, user.isVerificationRequired))
    }

    @Test
    fun platformErrorsAreReadFromTheirErrorObject() {
        // A 401 passes its errorCode and errorDescription through. An error object without
        // errorCode, or a body that is not JSON, gives the callback 0 and an empty message.
        assertEquals(1003 to "expired", userInfoFrom(401, """{"error":{"errorCode":1003,"errorType":"InvalidAccessToken","errorDescription":"expired"}}"""))
        assertEquals(0 to "", userInfoFrom(500, """{"error":{"errorType":"Oops"}}"""))
        assertEquals(0 to "", userInfoFrom(502, "Bad gateway"))
    }

    @Test
    fun languageCodesMatchExactlyAndByCountry() {
        assertEquals(LanguageCode.ZH_HANT, LanguageCode.fromDefineLanguage("zh-hant"))
        // fromDefineLanguage is case-sensitive, so "zh-Hant" falls back to EN. fromLanguage
        // chooses the Chinese script by country, falls back to EN for HK, and gives KO for ko even
        // with country US.
        assertEquals(LanguageCode.EN, LanguageCode.fromDefineLanguage("zh-Hant"))
        assertEquals(LanguageCode.ZH_HANS, LanguageCode.fromLanguage("zh", "CN"))
        assertEquals(LanguageCode.EN, LanguageCode.fromLanguage("zh", "HK"))
        assertEquals(LanguageCode.KO, LanguageCode.fromLanguage("ko", "US"))
    }

    @Test
    fun loginCallbackJsonFallsBackForPlatformUidAndUserInfos() {
        // With no platformUid, the uid is reported as platformUid, and userInfos that is not JSON
        // becomes an empty object.
        val json = JSONObject(AuthUser(uid = "u3", userInfos = "not json", blocked = true).toLoginCallbackJson())
        assertEquals("u3", json.getString("platformUid"))
        assertEquals(0, json.getJSONObject("userInfos").length())
        assertEquals(true, json.getBoolean("isBlocked"))
        val nested = JSONObject(AuthUser(uid = "u3", platformUid = "p3", userInfos = """{"a":1}""").toLoginCallbackJson())
        assertEquals("p3" to 1, nested.getString("platformUid") to nested.getJSONObject("userInfos").getInt("a"))
    }
}
