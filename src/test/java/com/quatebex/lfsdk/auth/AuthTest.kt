/*
 * Exercises auth end to end against the shared platform server. Each test starts from start() and
 * signs in through the Google, Facebook or Apple flow, either by answering the sign-in screen the
 * SDK launched or by completing FirebaseAuth's pending sign-in. It then checks the JSON Unreal
 * received, the SDK's saved preferences and the platform's own records. answerSignIn and the
 * receiveResult calls act as the host passing activity results back, which is how AuthManager
 * learns the outcome. Picker and TOTP tests build the SDK's own activities from the intents it
 * started and drive their buttons and web view directly.
 */
package com.quatebex.lfsdk.auth

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.webkit.WebView
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.quatebex.lfsdk.GameActivity
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.auth.base.LFSDKAuth.PlatformType
import com.quatebex.lfsdk.auth.entity.AuthPlatform
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.auth.plugin.PluginWrapper
import com.quatebex.lfsdk.auth.view.LoginActivity
import com.quatebex.lfsdk.auth.view.TOTPLoginActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Read through getters on every use, so tests see AuthManager's current user object, including
     * after clear().
     */
    private val auth get() = AuthManager.getInstance()
    private val user get() = auth.user

    /**
     * This is the SDK's preference file; keys such as auth_uid, auth_access_token and
     * auth_refresh_token hold the signed-in session.
     */
    private fun prefs(activity: Activity) = activity.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE)

    /** Core and auth init as Unreal calls them, with no one signed in. */
    private fun start(): GameActivity {
        val activity = Unreal.initCore()
        user.clear()
        PluginWrapper.initSdk(activity)
        // Forgets init's callbacks, so awaitCallback in each test finds only the ones that test
        // triggers.
        Unreal.forget()
        return activity
    }

    /** The sign-in screen the SDK opened from [activity] answers with [resultCode] and [data]. */
    private fun answerSignIn(activity: Activity, resultCode: Int, data: android.content.Intent?) {
        // Takes the next activity the SDK started for a result and delivers the answer against
        // that same intent, so the result reaches the request the SDK made.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    private fun googleLogin(activity: GameActivity, idToken: String = "google-token-ann"): JSONObject {
        PluginWrapper.login(activity, PlatformType.Google)
        // The id token is what the platform server keys its users on, so tests can find the same
        // user with userFor.
        answerSignIn(activity, Activity.RESULT_OK, GoogleSignInAccount("g-ann", "Ann", "ann@example.com", idToken).toResultIntent())
        return JSONObject(Unreal.awaitCallback("OnLoginSuccess"))
    }

    @Test
    fun initSdkRestoresTheCachedUser() {
        val activity = Unreal.initCore()
        user.clear()
        // Only uid, access token and provider are written; the assertion expects platformUid to be
        // filled from uid on restore.
        prefs(activity).edit().putString("auth_uid", "u9").putString("auth_access_token", "at").putString("auth_provider", "Google").commit()
        PluginWrapper.initSdk(activity)
        assertTrue(PluginWrapper.isLoggined())
        assertEquals(listOf("u9", "u9", "Google", "at"), listOf(user.uid, user.platformUid, user.provider, user.accessToken))
    }

    @Test
    fun setUserInfoLogsInAndSetLanguageIsKept() {
        val activity = start()
        assertFalse(PluginWrapper.isLoggined())
        // setUserInfo counts as a login and is persisted at once, so the access token is already
        // in preferences.
        PluginWrapper.setUserInfo("u7", "at7", "rt7")
        assertTrue(PluginWrapper.isLoggined())
        assertEquals("at7", prefs(activity).getString("auth_access_token", null))
        PluginWrapper.setLanguage("ja")
        assertEquals("ja", PluginWrapper.getLanguage())
        // The language set through the wrapper is also what AuthManager's languageCode reports as
        // defineLanguage.
        assertEquals("ja", auth.languageCode.defineLanguage)
    }

    @Test
    fun googleLoginReachesThePlatformAndUnreal() {
        val activity = start()
        val json = googleLogin(activity)
        val platformUser = Unreal.platform.userFor("google-token-ann")
        assertEquals(platformUser.userId, json.getString("uid"))
        assertEquals(platformUser.userId, json.getString("platformUid"))
        assertEquals(listOf("Google", "Ann", "ann@example.com"), listOf("provider", "name", "email").map { json.getString(it) })
        // Access tokens issued by the platform server start with "at-". The refresh token is
        // compared with preferences to show that it was saved.
        assertTrue(json.getString("accessToken").startsWith("at-"))
        assertEquals(json.getString("refreshToken"), prefs(activity).getString("auth_refresh_token", null))
        assertTrue(PluginWrapper.isLoggined())
    }

    @Test
    fun cancelledGoogleSignInIsCancelLogin() {
        val activity = start()
        PluginWrapper.login(activity, PlatformType.Google)
        // A cancelled result with no data intent is reported as code 1001 inside the OnLoginFail
        // JSON.
        answerSignIn(activity, Activity.RESULT_CANCELED, null)
        assertEquals(1001, JSONObject(Unreal.awaitCallback("OnLoginFail")).getInt("code"))
    }

    @Test
    fun facebookLoginFetchesTheProfileThenLogsInOnThePlatform() {
        val activity = start()
        PluginWrapper.login(activity, PlatformType.Facebook)
        answerSignIn(activity, Activity.RESULT_OK, LoginManager.resultIntent("fb-token-bo", "fb-bo", "Bo", "bo@example.com"))
        val json = JSONObject(Unreal.awaitCallback("OnLoginSuccess"))
        assertEquals(Unreal.platform.userFor("fb-token-bo").userId, json.getString("uid"))
        assertEquals(listOf("Facebook", "Bo", "bo@example.com"), listOf("provider", "name", "email").map { json.getString(it) })

        // A second login on the same activity shows that a cancelled Facebook result is also
        // reported as 1001.
        PluginWrapper.login(activity, PlatformType.Facebook)
        answerSignIn(activity, Activity.RESULT_CANCELED, null)
        assertEquals(1001, JSONObject(Unreal.awaitCallback("OnLoginFail")).getInt("code"))
    }

    @Test
    fun appleLoginSucceedsOnTheFirstSignIn() {
        val activity = start()
        // Signing out first makes this a first Firebase sign-in. pendingSignIn is the task the SDK
        // waits on, and setResult completes it.
        FirebaseAuth.getInstance().signOut()
        PluginWrapper.login(activity, PlatformType.Apple)
        FirebaseAuth.getInstance().pendingSignIn!!.setResult(AuthResult(FirebaseUser("apple-cy", "Cy", "cy@example.com", "apple-token-cy")))
        val json = JSONObject(Unreal.awaitCallback("OnLoginSuccess"))
        val platformUser = Unreal.platform.userFor("apple-token-cy")
        assertEquals(listOf(platformUser.userId, platformUser.userId, "Apple", "Cy"), listOf("uid", "platformUid", "provider", "name").map { json.getString(it) })
        assertTrue(json.getString("accessToken").startsWith("at-"))
        assertTrue(PluginWrapper.isLoggined())
        Unreal.forget()
        PluginWrapper.getMyProfile()
        assertEquals(platformUser.userId, JSONObject(Unreal.awaitCallback("OnGetMyProfileSuccess")).getString("platformUid"))
    }

    @Test
    fun failedAppleSignInIsReported() {
        val activity = start()
        PluginWrapper.login(activity, PlatformType.Apple)
        FirebaseAuth.getInstance().pendingSignIn!!.setException(Exception("The sign-in was canceled by the user"))
        assertEquals(1001, JSONObject(Unreal.awaitCallback("OnLoginFail")).getInt("code"))
    }

    private fun pickerButtons(picker: LoginActivity): List<Button> {
        // The picker's first content child is a LinearLayout whose Button children are Google,
        // Facebook, Apple and Cancel, in that order.
        val layout = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<Button>()
    }

    @Test
    fun pickerLoginDeliversExactlyOneOutcome() {
        val activity = start()
        PluginWrapper.login(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The picker is built from the exact intent the SDK started, because Robolectric only
        // records started activities and does not launch them.
        val picker = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        assertEquals(listOf("Login with Google", "Login with Facebook", "Login with Apple", "Cancel"), pickerButtons(picker).map { it.text.toString() })
        pickerButtons(picker)[0].performClick()
        answerSignIn(picker, Activity.RESULT_OK, GoogleSignInAccount("g-di", "Di", "di@example.com", "google-token-di").toResultIntent())
        Unreal.awaitCallback("OnLoginSuccess")
        assertTrue(picker.isFinishing)
        // The host forwards the picker's own result to AuthManager, as Unreal's activity does.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // After the host passes the picker's result on, the callbacks must still hold a single
        // OnLoginSuccess, so the forwarded result must not add a second outcome.
        Unreal.await()
        assertEquals(listOf("OnLoginSuccess"), Unreal.callbacks().map { it.substringBefore(" -> ") })
    }

    @Test
    fun pickerCancelTellsUnreal() {
        val activity = start()
        PluginWrapper.login(activity)
        val picker = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // Index 3 is Cancel: Unreal gets OnLoginCancel with "1001", and the picker finishes with
        // RESULT_CANCELED.
        pickerButtons(picker)[3].performClick()
        assertEquals("1001", Unreal.awaitCallback("OnLoginCancel"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
    }

    @Test
    fun pickerFailureReachesUnrealAsJson() {
        val activity = start()
        PluginWrapper.login(activity)
        val picker = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // Index 2 starts the Apple flow, and the failure message must come back intact, quotes
        // included, inside OnLoginFail's JSON.
        pickerButtons(picker)[2].performClick()
        FirebaseAuth.getInstance().pendingSignIn!!.setException(Exception("Apple said \"no\""))
        assertEquals("Apple said \"no\"", JSONObject(Unreal.awaitCallback("OnLoginFail")).getString("message"))
    }

    @Test
    fun checkAutoLoginExtendsTheTokenOrClearsARefusedLogin() {
        val activity = start()
        googleLogin(activity)
        val stored = prefs(activity).getString("auth_access_token", null)
        PluginWrapper.checkAutoLogin()
        Unreal.awaitCallback("OnCheckAutoLoginSuccess")
        // A successful auto-login check replaces the stored access token with a new one.
        assertTrue(user.accessToken != stored)

        // Replacing the stored token with one the platform refuses makes the check fail with
        // "1003" and wipes the saved session.
        prefs(activity).edit().putString("auth_access_token", "revoked").commit()
        PluginWrapper.checkAutoLogin()
        assertEquals("1003", Unreal.awaitCallback("OnCheckAutoLoginFail"))
        assertNull(prefs(activity).getString("auth_uid", null))
        assertFalse(PluginWrapper.isLoggined())
    }

    @Test
    fun getMyProfileAnswersForTheSignedInUser() {
        val activity = start()
        googleLogin(activity)
        PluginWrapper.getMyProfile()
        val profile = JSONObject(Unreal.awaitCallback("OnGetMyProfileSuccess"))
        assertEquals(user.platformUid, profile.getString("platformUid"))
        assertEquals("Ann", profile.getString("name"))
    }

    @Test
    fun agreeTermsIsRecordedOnThePlatform() {
        val activity = start()
        googleLogin(activity)
        assertFalse(PluginWrapper.isAgreedTerms())
        PluginWrapper.agreeTerms()
        assertEquals("0", Unreal.awaitCallback("OnAgreeTermsSuccess"))
        assertTrue(PluginWrapper.isAgreedTerms())
        assertTrue(Unreal.platform.users.getValue(user.platformUid).policyAgree)
    }

    @Test
    fun logoutEndsTheSessionEverywhere() {
        val activity = start()
        googleLogin(activity)
        // Kept so that the token from before logout can be tried against the platform afterwards.
        val token = user.accessToken
        PluginWrapper.logout()
        assertEquals("0", Unreal.awaitCallback("OnLogoutSuccess"))
        assertFalse(PluginWrapper.isLoggined())
        assertNull(prefs(activity).getString("auth_access_token", null))
        assertNull(prefs(activity).getString("auth_refresh_token", null))
        var code = -1
        // user.accessToken is set back to the token from before logout; the expected 1003 shows
        // the platform no longer accepts it.
        AuthPlatform().extendAccessToken("") { c, _ -> code = c }.also { user.accessToken = token }
        Unreal.await { code != -1 }
        assertEquals(1003, code)
    }

    @Test
    fun deactivateThenRevoke() {
        val activity = start()
        googleLogin(activity)
        // Captured before deactivate, because deactivate signs the user out.
        val userId = user.platformUid
        var result = -1
        auth.deactivate { code, _ -> result = code }
        Unreal.await { result != -1 }
        assertEquals(0, result)
        assertTrue(Unreal.platform.users.getValue(userId).quit)
        assertFalse(PluginWrapper.isLoggined())

        // A fresh Unreal.activity() forgets earlier callbacks; signing in again on the first
        // activity reports isQuit true for the deactivated account.
        Unreal.activity()
        assertTrue(googleLogin(activity).getBoolean("isQuit"))
        result = -1
        auth.deactivateRevoke { code, _ -> result = code }
        Unreal.await { result != -1 }
        assertEquals(0, result)
        assertFalse(Unreal.platform.users.getValue(userId).quit)
    }

    @Test
    fun otpLoginTakesTheAuthenticatorsCodeOnly() {
        val activity = start()
        googleLogin(activity)
        val userId = user.platformUid
        val results = mutableListOf<Pair<Int, String>>()
        // Chooses a code the platform does not accept right now: "000000", unless it equals
        // currentOtp(userId) or currentOtp(userId, 1), in which case "111111".
        AuthPlatform().otpLogin(userId, "000000".takeIf { it !in listOf(Unreal.platform.currentOtp(userId), Unreal.platform.currentOtp(userId, 1)) } ?: "111111") { c, m -> results.add(c to m) }
        Unreal.await { results.size == 1 }
        AuthPlatform().otpLogin(userId, Unreal.platform.currentOtp(userId)) { c, m -> results.add(c to m) }
        Unreal.await { results.size == 2 }
        assertEquals(1010 to "Wrong one-time code", results[0])
        assertEquals(0, results[1].first)
        // Both calls target the signed-in user, so a successful OTP login leaves platformUid
        // unchanged.
        assertEquals(userId, user.platformUid)
    }

    @Test
    fun getUserInfoAnswersForTheTokensUserOrTheNamedOne() {
        val activity = start()
        googleLogin(activity)
        val me = user.platformUid
        val other = Unreal.platform.userFor("someone-else").userId
        val answers = mutableListOf<String>()
        AuthPlatform().getUserInfo { _, m -> answers.add(m) }
        Unreal.await { answers.size == 1 }
        // With a user id, the answer is for that user; without one, it is for the token's owner.
        // Neither call changes the signed-in user.
        AuthPlatform().getUserInfo(other) { _, m -> answers.add(m) }
        Unreal.await { answers.size == 2 }
        assertEquals(listOf(me, other), answers.map { JSONObject(it).getJSONObject("result").getJSONObject("user_info").getString("user_id") })
        assertEquals(me, user.platformUid)
    }

    /**
     * Set by the TOTP callback, where -1 means no answer yet; totpPage resets it for each page.
     */
    private var totpCode = -1

    /**
     * Starts a TOTP login and builds the page activity from the started intent. It returns the
     * page together with a function that asks the page's WebViewClient whether it takes over a
     * given URL.
     */
    private fun totpPage(activity: GameActivity): Pair<TOTPLoginActivity, (String) -> Boolean> {
        totpCode = -1
        auth.totpLogin(activity, "${Unreal.platform.baseUrl}/verify", { c, _ -> totpCode = c })
        val page = Robolectric.buildActivity(TOTPLoginActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // The WebView is the first child of the page's first content child.
        val webView = (page.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as WebView
        // Opening the page must not answer the callback yet.
        assertEquals(-1, totpCode)
        return page to { url -> shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url) }
    }

    @Test
    fun totpLoginFollowsTheCallbackUrlsOfThePagesOwnHost() {
        val activity = start()
        val host = Unreal.platform.baseUrl
        val (ignored, navigateIgnored) = totpPage(activity)
        // A success URL on another host is not intercepted and the page stays open, so its token
        // is not used.
        assertFalse(navigateIgnored("http://elsewhere.example/totp_success?token=evil"))
        assertFalse(ignored.isFinishing)

        val (success, navigate) = totpPage(activity)
        assertTrue(navigate("$host/totp_success?token=otp-token"))
        assertEquals(Activity.RESULT_OK, shadowOf(success).resultCode)
        // Taking over the success URL stores the token parameter as user.idToken and finishes with
        // RESULT_OK before the host passes anything on.
        assertEquals("otp-token", user.idToken)
        // The host forwards the page's result, as Unreal's activity does.
        shadowOf(activity).receiveResult(success.intent, shadowOf(success).resultCode, null)
        assertEquals(0, totpCode)

        // The cancel and fail pages both finish with RESULT_CANCELED and reach the callback as
        // 1001.
        for (outcome in listOf("totp_cancel", "totp_fail")) {
            val (page, go) = totpPage(activity)
            assertTrue(go("$host/$outcome"))
            assertTrue(page.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)
            shadowOf(activity).receiveResult(page.intent, shadowOf(page).resultCode, null)
            assertEquals(1001, totpCode)
        }
    }

    @Test
    fun webViewBridgeLoginSavesTheTokensAndTellsUnreal() {
        val activity = start()
        // Opens the platform's web-login page in the overlay, and Unreal.await lets the work
        // queued on the main looper run.
        com.quatebex.lfsdk.core.plugin.PluginWrapper.showWebView(activity, "${Unreal.platform.baseUrl}/web-login", false, false, false)
        Unreal.await()
        val webView = activity.findViewById<WebView>(com.quatebex.lfsdk.core.R.id.webView)
        // The page reaches the SDK through the JavaScript interface registered as "Android";
        // calling message directly does what the page would do.
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as com.quatebex.lfsdk.core.webview.overlay.WebViewJavaScriptInterface
        val json = """{"type":"OnLoginSuccess","data":{"result":{"user_id":"u55","userkey":"k","access_token":"at55","refresh_token":"rt55"}}}"""
        bridge.message(json)
        // The message JSON reaches Unreal unchanged, and its result fields are saved as the
        // session with provider "webauth".
        assertEquals(json, Unreal.awaitCallback("OnLoginSuccess"))
        val prefs = prefs(activity)
        assertEquals(listOf("u55", "at55", "rt55", "webauth"), listOf("auth_uid", "auth_access_token", "auth_refresh_token", "auth_provider").map { prefs.getString(it, null) })
    }
}
