/*
 * Stops the WebView from loading any URL itself: each requested URL goes to the activity's
 * openExternalBrowser with force set, and the WebView is then destroyed.
 */
package com.talvolor.group

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class OpenExternalWebViewClient(private val activity: MainActivity) : WebViewClient() {
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let { activity.openExternalBrowser(it, force = true) }; view?.destroy(); return true
    }
    /**
     * The request-based overload handles newer platform versions, and the string overload handles
     * older ones.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        request?.url?.toString()?.let { activity.openExternalBrowser(it, force = true) }; view?.destroy(); return true
    }
}
