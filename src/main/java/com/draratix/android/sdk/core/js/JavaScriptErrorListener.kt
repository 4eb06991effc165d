/*
 * Callback that receives a JavaScript error as a message string.
 */
package com.draratix.android.sdk.core.js

internal interface JavaScriptErrorListener {

    fun onJavaScriptError(error: String)
}
