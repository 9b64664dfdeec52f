/*
 * Keeps one WebViewOverlay in a process-wide object, so repeated page requests and the host's back
 * key reach the same overlay. showWebView creates or reuses the overlay. Until showWebView has
 * been called once, onBackPressed finds no overlay and returns false.
 */
package com.quatebex.lfsdk.core.webview

import android.app.Activity
import com.quatebex.lfsdk.core.webview.overlay.WebViewOverlay

/**
 * Shows web pages in a WebViewOverlay over the activity. Calls from the same activity reuse its
 * overlay, whose show() replaces the page it still shows, if any; a new activity gets a new one.
 */
object WebViewManager {
    private var overlay: WebViewOverlay? = null
    private var overlayActivity: Activity? = null

    /**
     * The close button shows unless hideCloseButton is set. weixin and ali are accepted for the
     * callers' signature and not used.
     */
    fun showWebView(activity: Activity, url: String, weixin: Boolean, ali: Boolean, hideCloseButton: Boolean) {
        // Activities are compared by identity, so a different Activity instance, even of the same
        // class, gets a new overlay, and this object stops referring to the old one.
        if (overlayActivity !== activity) overlay = WebViewOverlay(activity).also { overlayActivity = activity }
        overlay?.show(url, isShowClose = !hideCloseButton)
    }

    /**
     * For the host's back key: goes back in the page's history, or closes the overlay. Returns
     * false when no overlay is showing.
     */
    fun onBackPressed(): Boolean = overlay?.onBackPressed() ?: false
}
