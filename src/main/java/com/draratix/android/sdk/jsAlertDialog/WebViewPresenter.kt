package com.draratix.android.sdk.jsAlertDialog

/**
 * Runs calls in the ad's web view.
 */
internal interface WebViewPresenter {

    fun dispatchCall(call: String)
}
