/*
 * Runs one preloaded VAST ad. onCreate reads the ad, its cache entry and the ad server URL from
 * the Intent and builds an OM session manager. A main-scope coroutine then awaits
 * OmSdkInitializer.initialize(), builds the DraraTixVastViewController and calls its onCreate.
 * Until that finishes, controller is null and every lifecycle callback skips it through ?. calls.
 * The controller reports back through onVastEvent, which feeds the trampolineFlow it was given,
 * and through onAdResult, which sets the Activity result before closeAd finishes the Activity.
 */
package com.draratix.android.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.activity.DraraTixBaseViewController.BaseViewControllerListener
import com.draratix.android.sdk.analytics.AdEventController
import com.draratix.android.sdk.analytics.AdProgressTracking
import com.draratix.android.sdk.analytics.AnalyticsEvent
import com.draratix.android.sdk.analytics.AnalyticsTracker
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.js.QuackJavaScriptEngine
import com.draratix.android.sdk.network.NetworkConnectionMonitor
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.om.OmSdkInitializer
import com.draratix.android.sdk.om.OmSessionManager
import com.draratix.android.sdk.powersavemode.PowerSaveMode
import com.draratix.android.sdk.preload.AssetCacheController
import com.draratix.android.sdk.presentation.ActivityResultListener
import com.draratix.android.sdk.presentation.AdStateTracker
import com.draratix.android.sdk.tracking.TrackingDelegate
import com.draratix.android.sdk.utility.InternetConnectionDialog
import com.draratix.android.sdk.vast.VastEvent
import com.draratix.android.sdk.webview.DraraTixWebView
import com.iab.omid.library.jungroup.adsession.Partner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * The ad Activity that the host launches for a preloaded VAST ad. It builds the SDK's parts
 * for the ad its Intent names, loads the OM SDK JS, then hands its lifecycle to the
 * [DraraTixVastViewController]. It finishes with RESULT_OK when the ad paid out, and the reason
 * it closed as EXTRA_CLOSE_EVENT.
 */
internal class DraraTixActivity : AppCompatActivity(), BaseViewControllerListener, ActivityResultListener {

    /**
     * Shared with the OM session manager, the analytics tracker and the controller, so their
     * coroutines run on the main dispatcher.
     */
    private val scope = MainScope()
    /**
     * Default MutableSharedFlow: no replay and no buffer. An event emitted while nothing collects
     * is dropped, and emit suspends until every collector has taken it.
     */
    private val trampolineFlow = MutableSharedFlow<VastEvent>()
    internal val jsEngine = QuackJavaScriptEngine(Dispatchers.IO)
    /**
     * Null until the onCreate coroutine has built it, which can happen after onResume has already
     * run.
     */
    internal var controller: DraraTixVastViewController? = null
    /**
     * True between onResume and onPause. The onCreate coroutine reads it to resume a controller
     * that was created after onResume had already run.
     */
    private var resumed = false

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrongly typed extra makes this cast, or the !! below, throw in onCreate.
        val ad = intent.getSerializableExtra(EXTRA_AD) as AdData
        val cacheEntity = intent.getSerializableExtra(EXTRA_CACHE_ENTITY) as AdCacheEntity
        val adServerUrl = intent.getStringExtra(EXTRA_AD_SERVER_URL)!!
        // One ThreadAssert and one NetworkController are shared by the OM session manager and
        // everything built for the controller.
        val threadAssert = ThreadAssert()
        val networkController = NetworkController()
        val omSessionManager = OmSessionManager(
            Partner.createPartner(PARTNER_NAME, PARTNER_VERSION),
            networkController,
            threadAssert,
            intent.getStringExtra(EXTRA_OM_SDK_URL)!!,
            applicationContext,
            scope,
            Dispatchers.IO
        )
        // The controller is built only after initialize() has returned, so the Activity has no
        // content view until then.
        scope.launch {
            OmSdkInitializer(omSessionManager).initialize()
            // The cache controller gets a map with just this ad's id and cache entry. Optional
            // extras that are missing become empty strings through orEmpty().
            controller = DraraTixVastViewController(
                this@DraraTixActivity,
                savedInstanceState,
                ad,
                AdEventController(networkController, adServerUrl),
                AssetCacheController(applicationContext, mutableMapOf(ad.id to cacheEntity)),
                this@DraraTixActivity,
                AnalyticsTracker(networkController, adServerUrl, scope),
                this@DraraTixActivity,
                intent.getStringExtra(EXTRA_PLACEMENT_NAME).orEmpty(),
                TrackingDelegate(),
                omSessionManager,
                intent.getStringExtra(EXTRA_OM_CUSTOM_DATA).orEmpty(),
                trampolineFlow,
                AdProgressTracking(),
                networkController,
                PowerSaveMode(),
                scope,
                threadAssert,
                InternetConnectionDialog(),
                NetworkConnectionMonitor(),
                DraraTixWebView(this@DraraTixActivity),
                AdStateTracker(),
                jsEngine,
                MutableSharedFlow(),
                intent.getStringExtra(EXTRA_CATALOG_FRAME_PARAMS).orEmpty()
            ).apply { onCreate() }
            // Launched after what playback started, so that an ad it closed is not resumed.
            scope.launch { if (resumed) resumeController() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before resumeController, so a controller that does not exist yet is resumed by the
        // coroutine launched in onCreate once it is built.
        resumed = true
        resumeController()
    }

    /**
     * Resumes the ad while it plays, not once it has closed or paid out.
     */
    private fun resumeController() {
        // Example: finishAd with payout and a thank-you URL sets payoutComplete but not
        // isFinished, so coming back to the Activity leaves the video stopped.
        controller?.takeIf { !it.isFinished && !it.payoutComplete }?.resumeAd()
    }

    override fun onPause() {
        // Cleared first, so a controller built while the Activity is paused is not resumed by the
        // onCreate coroutine.
        resumed = false
        controller?.pauseAd()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the payout flag, thank-you URL and endscreen HTML. When the controller does not
        // exist yet, nothing is saved and a recreated Activity starts fresh.
        controller?.saveState(outState)
    }

    override fun onDestroy() {
        // The controller is torn down before the JS engine it was given is closed.
        controller?.destroyAd()
        jsEngine.close()
        super.onDestroy()
    }

    override fun onVastEvent(event: VastEvent) {
        // onVastEvent can be called from @JavascriptInterface methods, which run on a WebView
        // thread; launching in the main scope moves the suspending emit onto the main thread.
        scope.launch { trampolineFlow.emit(event) }
    }

    override fun onAdResult(payoutComplete: Boolean, event: AnalyticsEvent) {
        // Only stores the result; closeAd calls finish() right after. Example: a completed ad with
        // no thank-you page returns RESULT_OK with "COMPLETE_NO_THANK_YOU".
        setResult(if (payoutComplete) RESULT_OK else RESULT_CANCELED, Intent().putExtra(EXTRA_CLOSE_EVENT, event.name))
    }

    /**
     * Intent extra keys for the launch, the result key EXTRA_CLOSE_EVENT, and the partner name and
     * version given to the OM SDK.
     */
    companion object {
        const val EXTRA_AD = "draratix_ad"
        const val EXTRA_CACHE_ENTITY = "draratix_cache_entity"
        const val EXTRA_AD_SERVER_URL = "draratix_ad_server_url"
        const val EXTRA_OM_SDK_URL = "draratix_om_sdk_url"
        const val EXTRA_PLACEMENT_NAME = "draratix_placement_name"
        const val EXTRA_CATALOG_FRAME_PARAMS = "draratix_catalog_frame_params"
        const val EXTRA_OM_CUSTOM_DATA = "draratix_om_custom_data"
        const val EXTRA_CLOSE_EVENT = "draratix_close_event"
        private const val PARTNER_NAME = "DraraTix"
        private const val PARTNER_VERSION = "1.0.0"
    }
}
