/*
 * Shows a verification web page in a WebView and watches its navigation for success, cancel or
 * fail callback URLs. onCreate reads the URL and user id from the intent and records the URL's
 * host, then builds the UI and loads the page. Both the page-finished hook and the navigation hook
 * run checkCallbackUrl, which acts only on URLs from that recorded host. Success stores the token
 * query parameter on AuthManager's user and finishes with RESULT_OK. Cancel, fail, a parse error
 * or backing out of the first page all finish with RESULT_CANCELED.
 */
package com.quatebex.lfsdk.auth.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.quatebex.lfsdk.auth.manager.AuthManager
import com.quatebex.lfsdk.core.log.LogManager

class TOTPLoginActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_USER_ID = "user_id"
        /**
         * Distinct from LoginActivity's 10003, so callers can tell the two results apart.
         */
        const val REQUEST_CODE_TOTP = 10002

        fun start(activity: Activity, url: String, userId: String) {
            val intent = Intent(activity, TOTPLoginActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_USER_ID, userId)
            activity.startActivityForResult(intent, REQUEST_CODE_TOTP)
        }
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private var userId: String = ""
    /**
     * Host of the initial URL, set once in onCreate. checkCallbackUrl ignores URLs from any other
     * host and compares without regard to case.
     */
    private var callbackHost: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""

        // A missing extra also lands here, because it is read as an empty string.
        if (url.isEmpty()) {
            LogManager.getInstance().pushLog("[TOTPLogin] URL is empty")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        callbackHost = android.net.Uri.parse(url).host

        setupUI()
        loadUrl(url)
    }

    private fun setupUI() {
        val layout = FrameLayout(this)

        progressBar = ProgressBar(this).apply {
            visibility = View.VISIBLE
        }

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            // JavaScript and DOM storage are enabled for the verification page, and every
            // navigation event goes through TotpWebViewClient.
            webViewClient = TotpWebViewClient()
        }

        layout.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        // Added after the WebView so the centred spinner draws on top of it.
        layout.addView(progressBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))

        setContentView(layout)
    }

    private fun loadUrl(url: String) {
        LogManager.getInstance().pushLog("[TOTPLogin] Loading URL: $url")
        webView.loadUrl(url)
    }

    private inner class TotpWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
            // Query strings are left out of the log since callback URLs carry the token
            LogManager.getInstance().pushLog("[TOTPLogin] Page started: ${url?.substringBefore('?')}")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
            LogManager.getInstance().pushLog("[TOTPLogin] Page finished: ${url?.substringBefore('?')}")

            if (url != null) {
                // The URL passed to loadUrl does not go through shouldOverrideUrlLoading, so
                // checking when a page finishes also covers a callback URL that was loaded
                // directly.
                checkCallbackUrl(url)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            LogManager.getInstance().pushLog("[TOTPLogin] shouldOverrideUrlLoading: ${url?.substringBefore('?')}")

            if (url != null) {
                if (checkCallbackUrl(url)) {
                    // Returning true stops the WebView from loading the callback URL, since the
                    // activity is already finishing.
                    return true  // Handled, don't load
                }
            }

            // Other URLs get the default handling, which lets the WebView load them itself.
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    private fun checkCallbackUrl(url: String): Boolean {
        // Callbacks are only honoured from the host that served the verification page
        val host = try {
            android.net.Uri.parse(url).host
        } catch (e: Exception) {
            return false
        }
        if (!host.equals(callbackHost, ignoreCase = true)) {
            return false
        }
        when {
            // Matching is by substring anywhere in the URL, query included, and the first matching
            // branch wins, so a URL holding both "otp_success" and "otp_fail" counts as success.
            // Each "totp_" test is also met by its "otp_" counterpart.
            url.contains("totp_success") || url.contains("otp_success") -> {
                LogManager.getInstance().pushLog("[TOTPLogin] TOTP verification success")
                handleSuccess(url)
                return true
            }
            url.contains("totp_cancel") || url.contains("otp_cancel") -> {
                LogManager.getInstance().pushLog("[TOTPLogin] TOTP verification cancelled")
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
            url.contains("totp_fail") || url.contains("otp_fail") -> {
                LogManager.getInstance().pushLog("[TOTPLogin] TOTP verification failed")
                setResult(Activity.RESULT_CANCELED)
                finish()
                return true
            }
        }
        return false
    }

    private fun handleSuccess(url: String) {
        try {
            val uri = android.net.Uri.parse(url)
            // A missing token still finishes with RESULT_OK; only a non-empty token overwrites the
            // stored idToken.
            val token = uri.getQueryParameter("token") ?: ""

            if (token.isNotEmpty()) {
                AuthManager.getInstance().user.idToken = token
            }

            setResult(Activity.RESULT_OK)
            finish()
        } catch (e: Exception) {
            LogManager.getInstance().pushLog("[TOTPLogin] Error parsing success URL: ${e.message}")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onBackPressed() {
        // Back first walks the WebView history, and it cancels the activity only from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            setResult(Activity.RESULT_CANCELED)
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The WebView is never created when the activity finishes early on an empty URL
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }
}
