package com.draratix.android.sdk.webview

import android.content.Context
import android.webkit.WebView

internal class DraraTixWebView(context: Context) : WebView(context) {

    /**
     * Loads url, with the additional HTTP headers when there are any.
     */
    @JvmName("loadUrlWithOptionalHeaders")
    fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        if (additionalHttpHeaders == null) loadUrl(url) else super.loadUrl(url, additionalHttpHeaders)
    }

    /**
     * Shows the HTML in data as a page of baseUrl.
     */
    fun loadData(baseUrl: String, data: ByteArray) {
        loadDataWithBaseURL(baseUrl, String(data), "text/html", "UTF-8", null)
    }
}
