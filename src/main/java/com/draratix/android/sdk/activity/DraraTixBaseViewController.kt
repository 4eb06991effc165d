/*
 * Shared base for the ad view controllers. onCreate makes a RelativeLayout the Activity's content
 * view and watches it for size changes. It then exposes this object to the web view as
 * "DraraTixNative", loads the catalog frame, restores saved state and finally calls the subclass's
 * initPlayback. Subclasses supply playback, pausing and script evaluation. Calls from the page
 * become VastEvents sent to the listener, or native dialogs shown through JsAlertDialogPresenter,
 * which pauses the ad while a dialog is up. closeAd passes the result to the
 * ActivityResultListener, then finishes the Activity.
 */
package com.draratix.android.sdk.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.AdProgressTracking
import com.draratix.android.sdk.analytics.AnalyticsEvent
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.api.data.DialogPresentation
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.js.JavaScriptEngine
import com.draratix.android.sdk.fullscreen.FullScreenEvent
import com.draratix.android.sdk.jsAlertDialog.AdDialogPresenter
import com.draratix.android.sdk.jsAlertDialog.AndroidJsAlertDialogView
import com.draratix.android.sdk.jsAlertDialog.JsAlertDialogPresenter
import com.draratix.android.sdk.jsAlertDialog.WebViewPresenter
import com.draratix.android.sdk.network.NetworkConnectionMonitor
import com.draratix.android.sdk.om.OmAdSession
import com.draratix.android.sdk.powersavemode.PowerSaveMode
import com.draratix.android.sdk.presentation.ActivityResultListener
import com.draratix.android.sdk.presentation.AdStateTracker
import com.draratix.android.sdk.presentation.PresentationState
import com.draratix.android.sdk.utility.InternetConnectionDialog
import com.draratix.android.sdk.vast.AdPayload
import com.draratix.android.sdk.vast.VastEvent
import com.draratix.android.sdk.webview.DraraTixWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The base of the ad view controllers: it holds the state of the ad, lays out the ad container
 * in the activity, and takes the calls of the ad page through its JavaScript interface.
 */
internal abstract class DraraTixBaseViewController(
    protected val activity: AppCompatActivity,
    private val savedInstanceState: Bundle?,
    private val listener: BaseViewControllerListener,
    private val activityResultListener: ActivityResultListener,
    placementName: String,
    powerSaveMode: PowerSaveMode,
    adProgressTracking: AdProgressTracking,
    internal val webView: DraraTixWebView,
    protected val omAdSession: OmAdSession?,
    private val ad: AdData,
    scope: CoroutineScope,
    protected val threadAssert: ThreadAssert,
    networkConnectionMonitor: NetworkConnectionMonitor,
    internetConnectionDialog: InternetConnectionDialog,
    adStateTracker: AdStateTracker,
    jsEngine: JavaScriptEngine,
    fullScreenFlow: SharedFlow<FullScreenEvent>,
    private val catalogFrameParams: String
) : CoroutineScope by scope, WebViewPresenter, AdDialogPresenter {

    /**
     * Implemented by the ad Activity, which forwards each event into the trampoline flow.
     */
    interface BaseViewControllerListener {
        /**
         * Hands an event that the catalog frame reported on to the controller's trampoline flow.
         */
        fun onVastEvent(event: VastEvent)
    }

    private val container = RelativeLayout(activity)
    /**
     * Gets this object twice. As WebViewPresenter, dialog button scripts run through dispatchCall;
     * as AdDialogPresenter, the ad is paused while a dialog shows.
     */
    private val alertDialogPresenter = JsAlertDialogPresenter(AndroidJsAlertDialogView(), this, this)
    /**
     * Only a change in width or height counts. Example: moving from left 0/right 100 to left
     * 10/right 110 keeps width 100, so onGlobalLayout is not called.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) onGlobalLayout()
    }

    /**
     * Of these fields, only payoutComplete, thankYouUrl and endscreenHtml survive recreation
     * through saveState and restoreState.
     */
    var displayState: PresentationState? = null
    var isFinished = false
    var viewingId: String? = null
    var thankYouUrl: String? = null
    var adPayload: AdPayload? = null
    var payoutComplete = false
    var endscreenHtml: String? = null
    /**
     * Constant false in this class.
     */
    protected val showCloseButton = false

    /**
     * Shows the ad in the activity, restores its state when the activity was recreated, and
     * starts playback.
     */
    fun onCreate() {
        // The steps run in this order so that initPlayback, called last, sees the container, the
        // attached web view and any restored state.
        activity.setContentView(container)
        container.addOnLayoutChangeListener(layoutChangeListener)
        attachWebView()
        savedInstanceState?.let { restoreState(it) }
        initPlayback()
    }

    abstract fun initPlayback()

    protected open fun stopPlayback() {
        // An override that skips super leaves this listener attached, so onGlobalLayout keeps
        // firing after playback stops.
        container.removeOnLayoutChangeListener(layoutChangeListener)
    }

    abstract fun pauseAd()

    open fun resumeAd() {
        // Dispatches a window event named "onResume" into the page; subclasses add their own
        // resume work.
        sendLifecycleEvent("onResume")
    }

    /**
     * Adds the JavaScript interface of the ad page and loads the catalog frame.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    open fun attachWebView() {
        webView.settings.javaScriptEnabled = true
        // The page can call only the @JavascriptInterface methods below, as window.DraraTixNative.
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
        webView.loadUrl("${ad.baseUrl}?$catalogFrameParams")
    }

    fun adContainer(): RelativeLayout = container

    fun webViewLayoutParams() =
        RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

    /**
     * Called when the size of the ad container changed; subclasses lay out their views again.
     */
    open fun onGlobalLayout() = Unit

    open fun destroyAd() {
        // The interface is removed before the web view is destroyed.
        webView.removeJavascriptInterface(JS_INTERFACE_NAME)
        webView.destroy()
    }

    abstract fun evaluateScript(script: String)

    open fun restoreState(savedInstanceState: Bundle) {
        // A missing key reads as false or null, the same as for a fresh ad.
        payoutComplete = savedInstanceState.getBoolean(PAYOUT_COMPLETE_KEY)
        thankYouUrl = savedInstanceState.getString(THANK_YOU_URL_KEY)
        endscreenHtml = savedInstanceState.getString(ENDSCREEN_HTML_KEY)
    }

    fun saveState(outState: Bundle) {
        // Uses the same keys that restoreState reads.
        outState.putBoolean(PAYOUT_COMPLETE_KEY, payoutComplete)
        outState.putString(THANK_YOU_URL_KEY, thankYouUrl)
        outState.putString(ENDSCREEN_HTML_KEY, endscreenHtml)
    }

    fun updateViewingId(id: String?) {
        viewingId = id
    }

    fun closeAd(event: AnalyticsEvent) {
        // The result is set before finish() so that it is delivered with the closing Activity.
        activityResultListener.onAdResult(payoutComplete, event)
        activity.finish()
    }

    fun openUrl(url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun sendLifecycleEvent(event: String) {
        // Example: "onResume" becomes window.dispatchEvent(new Event('onResume')).
        evaluateScript("window.dispatchEvent(new Event('$event'))")
    }

    override fun dispatchCall(call: String) = evaluateScript(call)

    override fun onAdDialogShown() = pauseAd()

    override fun onAdDialogDismissed() = resumeAd()

    @JavascriptInterface
    fun vastAdReady(viewingId: String, baseUrl: String, adId: String, thankYouUrl: String?) {
        // The thank-you URL may be null; the AdPayload is built from the page's viewing id, base
        // URL and ad id.
        listener.onVastEvent(VastEvent.VastEventReady(AdPayload(viewingId, baseUrl, adId), thankYouUrl))
    }

    @JavascriptInterface
    fun vastAdError() {
        listener.onVastEvent(VastEvent.VastEventError)
    }

    @JavascriptInterface
    fun presentDialog(json: String) {
        // Parsed on the calling WebView thread; malformed JSON throws here, before anything is
        // launched.
        val presentation = DialogPresentation.fromJson(json)
        // Launched in the delegated scope, the Activity's MainScope, so the dialog is shown on the
        // main thread.
        launch { alertDialogPresenter.showDialog(activity, presentation) }
    }

    companion object {
        const val JS_INTERFACE_NAME = "DraraTixNative"
        private const val PAYOUT_COMPLETE_KEY = "draratix_payout_complete"
        private const val THANK_YOU_URL_KEY = "draratix_thank_you_url"
        private const val ENDSCREEN_HTML_KEY = "draratix_endscreen_html"
    }
}
