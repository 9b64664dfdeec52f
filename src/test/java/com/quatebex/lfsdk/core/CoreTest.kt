/*
 * Exercises core calls through PluginWrapper after Unreal.initCore. It covers version, device and
 * SDK info, build type switching with its host, stored debug mode and game env, the adjust id
 * carried into billing, analytics event mapping, the overlay WebView, alerts and the ImageStaging
 * request builder. Most tests call a PluginWrapper method, wait on Unreal for posted work or a
 * callback, then inspect Robolectric shadows. ContainerGameActivity hands out a FrameLayout
 * through GetContainerFrameLayout, so one test can check that the overlay goes inside it.
 */
package com.quatebex.lfsdk.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.y0.a.ImageStaging
import com.google.firebase.analytics.FirebaseAnalytics
import com.quatebex.lfsdk.GameActivity
import com.quatebex.lfsdk.Unreal
import com.quatebex.lfsdk.core.plugin.PluginWrapper
import com.quatebex.lfsdk.core.webview.overlay.WebViewJavaScriptInterface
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

/** A game activity that offers Unreal's own container for the overlay. */
class ContainerGameActivity : GameActivity() {
    /**
     * Set in onCreate; the overlay test counts its children to see where the WebView was placed.
     */
    lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        // Nesting makes container part of the activity's view tree, so views added to it are found
        // by findViewById.
        setContentView(FrameLayout(this).apply { addView(container) })
    }

    /**
     * The overlay test expects the WebView to land in the FrameLayout this method returns.
     */
    fun GetContainerFrameLayout(): FrameLayout = container
}

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test
    fun versionDeviceAndSdkInfoAfterInit() {
        Unreal.initCore()
        assertEquals("1.3.2(88)", PluginWrapper.getVersion())
        val device = JSONObject(PluginWrapper.getDeviceInfo())
        assertEquals("Android" to 1, device.getString("os") to device.getInt("platformType"))
        val sdk = JSONObject(PluginWrapper.getSdkInfo())
        // initCore configures client id "client" and the Dev build type, with the host at the
        // platform base URL.
        assertEquals(listOf("client", "Dev", Unreal.platform.baseUrl), listOf("clientId", "buildType", "hostUrl").map { sdk.getString(it) })
    }

    @Test
    fun setBuildTypeAfterInitMovesTheHostWithIt() {
        Unreal.initCore()
        // A value of -1 maps to None and clears the host; 2 maps to Production and restores the
        // platform URL. Only the first call's callback is awaited, so the second check relies on
        // getSdkInfo already reflecting setBuildType(2).
        PluginWrapper.setBuildType(-1)
        Unreal.awaitCallback("OnSetBuildTypeSuccess")
        assertEquals("None" to "", JSONObject(PluginWrapper.getSdkInfo()).let { it.getString("buildType") to it.getString("hostUrl") })
        PluginWrapper.setBuildType(2)
        assertEquals("Production" to Unreal.platform.baseUrl, JSONObject(PluginWrapper.getSdkInfo()).let { it.getString("buildType") to it.getString("hostUrl") })
    }

    @Test
    fun debugModeAndGameEnvAreKept() {
        val activity = Unreal.initCore()
        PluginWrapper.setDebugMode(true)
        assertTrue(JSONObject(PluginWrapper.getSdkInfo()).getBoolean("debugMode"))
        PluginWrapper.setGameEnv("qa")
        // The game env is written to the same preferences file that core init uses for the hosts.
        assertEquals("qa", activity.getSharedPreferences("com.quatebex.lfsdk", Context.MODE_PRIVATE).getString("gameEnv", null))
    }

    @Test
    fun adjustIdGoesWithTheNextPaymentKeyRequest() {
        val activity = Unreal.initCore()
        com.quatebex.lfsdk.billing.plugin.PluginWrapper.initSdk(activity)
        PluginWrapper.setAdjustId("adj-1")
        assertEquals("adj-1", PluginWrapper.getAdjustId())
        // The catalogue entry supplies the "gem" product that purchaseItem asks for.
        BillingClient.catalogue["gem"] = ProductDetails("gem", "Gem", ProductDetails.OneTimePurchaseOfferDetails("$1", "USD"))
        val buyer = Unreal.platform.userFor("adjust-buyer").userId
        com.quatebex.lfsdk.billing.plugin.PluginWrapper.purchaseItem(buyer, "gem", "KR", "ko", "", "g", "c", "n")
        // The purchase ends in OnBillingFail, yet the payment request already reached the
        // platform, and its marketing.adjust_id field carries the id set earlier.
        Unreal.awaitCallback("OnBillingFail")
        assertEquals("adj-1", Unreal.platform.payments.values.single().request.getJSONObject("marketing").getString("adjust_id"))
    }

    @Test
    fun eventLogsReachAnalytics() {
        val activity = Unreal.initCore()
        val events = FirebaseAnalytics.getInstance(activity).events
        events.clear()
        // Type 1 becomes level_up and type 2 with a name becomes custom_event; type 0 with an
        // empty object records nothing, so exactly two events are expected.
        PluginWrapper.sendEventLog(1, """{"level":5,"character":"Ann"}""")
        PluginWrapper.sendEventLog(2, """{"score":5,"ok":true}""", "boss")
        PluginWrapper.sendEventLog(0, "{}")
        assertEquals(listOf("level_up", "custom_event"), events.map { it.first })
        assertEquals(5L to "Ann", events[0].second.let { it.getLong("level") to it.getString("character") })
        // The boolean true arrives as the string "true", while numbers stay Long.
        assertEquals(5L to "true", events[1].second.let { it.getLong("score") to it.getString("ok") })
    }

    /**
     * Returns null when no overlay is showing, which the close checks rely on.
     */
    private fun overlayWebView(activity: GameActivity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun webViewOpensOverTheContentAndClosesWithItsButton() {
        val activity = Unreal.initCore()
        PluginWrapper.showWebView(activity, "https://pages.example/help", false, false, false)
        Unreal.await()
        val webView = overlayWebView(activity)
        assertEquals("https://pages.example/help", shadowOf(webView).lastLoadedUrl)
        // MIXED_CONTENT_NEVER_ALLOW means an https page may not load http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // A link to another site opens in the browser, away from the page's bridge.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://pages.example/faq"))
        // Returning true keeps the WebView from loading the page, and the ACTION_VIEW intent the
        // activity started carries the URL instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"))
        assertEquals(Intent.ACTION_VIEW to "https://elsewhere.example/", shadowOf(activity).nextStartedActivity.let { it.action to it.dataString })
        val close = activity.findViewById<ImageButton>(R.id.btnClose)
        assertEquals(android.view.View.VISIBLE, close.visibility)
        assertEquals("Close", close.contentDescription)
        // Both the button and the back key are used to close, yet OnLoginCancelInternal must be
        // the only callback recorded, as the size check of 1 shows.
        close.performClick()
        activity.onBackPressed()
        Unreal.later(3)
        assertNull(overlayWebView(activity))
        assertEquals("", Unreal.awaitCallback("OnLoginCancelInternal"))
        assertEquals(1, Unreal.callbacks().size)

        Unreal.forget()
        // Two showWebView calls in a row still leave one overlay; after the login message, only
        // OnLoginSuccess is recorded, with no cancel from the first call.
        PluginWrapper.showWebView(activity, "https://pages.example/login", false, false, false)
        PluginWrapper.showWebView(activity, "https://pages.example/login", false, false, false)
        Unreal.later(3)
        (shadowOf(overlayWebView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptInterface).message("""{"type":"OnLoginSuccess","data":{}}""")
        Unreal.awaitCallback("OnLoginSuccess")
        assertEquals(listOf("OnLoginSuccess"), Unreal.callbacks().map { it.substringBefore(" -> ") })
    }

    @Test
    fun webViewUsesUnrealsContainerAndCanHideItsCloseButton() {
        Unreal.initCore()
        val activity = Robolectric.buildActivity(ContainerGameActivity::class.java).setup().get()
        // The last argument true hides the close button, and the WebView is added to the
        // activity's container rather than over the content.
        PluginWrapper.showWebView(activity, "https://pages.example/a", false, false, true)
        Unreal.await()
        assertEquals(1, activity.container.childCount)
        assertEquals(android.view.View.GONE, activity.findViewById<ImageButton>(R.id.btnClose).visibility)
        (shadowOf(overlayWebView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptInterface).message("""{"type":"close"}""")
        Unreal.later(3)
        assertEquals(0, activity.container.childCount)
        assertEquals("", Unreal.awaitCallback("OnLoginCancelInternal"))
    }

    @Test
    fun backGoesBackInThePageThenCloses() {
        val activity = Unreal.initCore()
        PluginWrapper.showWebView(activity, "https://pages.example/1", false, false, false)
        Unreal.await()
        val webView = overlayWebView(activity)
        // These two history entries give the page one step back. The first back press calls goBack
        // once, and the second closes the overlay without finishing the activity.
        shadowOf(webView).pushEntryToHistory("https://pages.example/0")
        shadowOf(webView).pushEntryToHistory("https://pages.example/1")
        activity.onBackPressed()
        Unreal.await()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(webView.canGoBack())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        Unreal.later(3)
        assertNull(overlayWebView(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aBlankUrlShowsAMessageAndOpensNothing() {
        val activity = Unreal.initCore()
        // A whitespace-only URL counts as blank, so a toast is shown and no WebView is added.
        PluginWrapper.showWebView(activity, " ", false, false, false)
        Unreal.await()
        assertNull(overlayWebView(activity))
        assertEquals("URL 不能为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showAlertShowsTitleMessageAndOk() {
        val activity = Unreal.initCore()
        PluginWrapper.showAlert(activity, "Title", "Body")
        Unreal.await()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Title" to "Body", shadowOf(dialog).title.toString() to shadowOf(dialog).message.toString())
        assertEquals("OK", dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text.toString())
    }

    /**
     * Checks the Graph request that ImageStaging builds: a POST to me/staging_resources with a
     * single "file" parameter typed image/png.
     */
    private fun assertStaging(request: GraphRequest) {
        assertEquals("me/staging_resources" to HttpMethod.POST, request.graphPath to request.httpMethod)
        assertEquals(setOf("file"), request.parameters.keySet())
        // The mime type is read through a deprecated accessor, so the warning is suppressed for
        // this line.
        @Suppress("DEPRECATION")
        assertEquals("image/png", (request.parameters.get("file") as GraphRequest.ParcelableResourceWithMimeType<*>).mimeType)
    }

    @Test
    fun imageStagingBuildsTheUploadForFilesAndContentOnly() {
        val image = File.createTempFile("image", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertStaging(ImageStaging.fromFile(null, image, null))
        assertStaging(ImageStaging.fromUri(null, Uri.fromFile(image), null))
        // Both file: and content: URIs produce the upload request.
        assertStaging(ImageStaging.fromUri(null, Uri.parse("content://media/external/images/1"), null))
        // An https URI is refused with FacebookException, and a file that does not exist throws
        // FileNotFoundException.
        assertTrue(runCatching { ImageStaging.fromUri(null, Uri.parse("https://pages.example/a.png"), null) }.exceptionOrNull() is FacebookException)
        assertTrue(runCatching { ImageStaging.fromFile(null, File(image.parent, "missing.png"), null) }.exceptionOrNull() is FileNotFoundException)
    }
}
