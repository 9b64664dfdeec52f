package com.quatebex.lfsdk.core.webview

import android.app.Activity
import com.quatebex.lfsdk.core.webview.overlay.WebViewOverlay

/**
 * Shows web pages in a WebViewOverlay over the activity. Only one overlay is shown at a time: a
 * new call closes the one shown before.
 */
object WebViewManager {
    private var overlay: WebViewOverlay? = null

    /**
     * The close button shows unless hideCloseButton is set. weixin and ali are accepted for the
     * callers' signature and not used.
     */
    fun showWebView(activity: Activity, url: String, weixin: Boolean, ali: Boolean, hideCloseButton: Boolean) {
        overlay?.hide()
        overlay = WebViewOverlay(activity).also { it.show(url, isShowClose = !hideCloseButton) }
    }

    /**
     * For the host's back key: goes back in the page's history, or closes the overlay. Returns
     * false when no overlay is showing.
     */
    fun onBackPressed(): Boolean = overlay?.onBackPressed() ?: false
}
