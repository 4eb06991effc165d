/*
 * Checks the Open Measurement integration: downloading and caching the OM SDK script, the native
 * session a video runs, the verificationNotExecuted fallback ping, and how OmSessionManager
 * handles JavaScript sessions called in and out of order. The tests read their expectations from
 * messages logged under the OMID tag and from the requests the local server sees.
 */
package com.draratix.android.sdk

import adserver.LocalAdServer
import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.graphics.LearnMoreView
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastTrackingEvent
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.om.OmSessionManager
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.Partner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OmJobsTest {
    private val host = AdHost()
    private val omSdkJs = "var omidSdk = 'v1';"
    /**
     * Where the test expects the downloaded OM SDK script to be cached.
     */
    private val cachedOmSdkJs get() = File(RuntimeEnvironment.getApplication().cacheDir, "draratix_omsdk/omsdk-v1.js")

    @After
    fun tearDown() = host.close()

    /**
     * The OM calls the tests expect are matched against these messages as exact strings.
     */
    private fun omLog() = ShadowLog.getLogsForTag("OMID").map { it.msg }

    /**
     * Its only tracking event is verificationNotExecuted, pointed at the local server so the tests
     * can see whether it fires.
     */
    private fun verification(vendor: String = "vendor-a") = VastAd.Verification(
        vendor, "https://verify.example/a.js", "p=1",
        listOf(VastTrackingEvent("verificationNotExecuted", "${host.server.url}/verify/not-executed"))
    )

    @Test
    fun omSdkJsIsDownloadedOnceThenReadFromTheCache() {
        host.server.files["/omsdk-v1.js"] = omSdkJs
        host.launch(host.vastAd())
        assertEquals(omSdkJs, cachedOmSdkJs.readText())
        // A second launch must find the cached copy, so the server sees exactly one download.
        host.launch(host.vastAd())
        assertEquals(1, host.count("/omsdk-v1.js"))

        cachedOmSdkJs.delete()
        // The URL of a closed server makes the download fail, so nothing is cached and the error
        // is logged. The video still plays, and the verification's not-executed URL is hit.
        val unreachable = LocalAdServer().apply { close() }
        host.launch(host.vastAd(verifications = listOf(verification())), omSdkUrl = "${unreachable.url}/omsdk-v1.js")
        assertFalse(cachedOmSdkJs.exists())
        assertTrue(ShadowLog.getLogsForTag("DraraTix").any { it.msg.startsWith("Error with network call to fetch OM SDK js") })
        host.prepared()
        host.received("/verify/not-executed")
    }

    @Test
    fun videoRunsANativeOmSession() {
        host.server.files["/omsdk-v1.js"] = omSdkJs
        host.launch(host.vastAd(5_000, "https://advertiser.example", listOf(verification())))
        host.prepared()
        // 10000.0 is the duration that prepared sets by default.
        AdHost.waitUntil { "MediaEvents.start 10000.0 1.0" in omLog() }
        // 2,600 of 10,000 ms gives 10,400 / 10,000 = 1 in TrackingDelegate's sum, so only the
        // first quartile fires.
        host.playTo(2_600, "/vast/firstQuartile")
        AdHost.waitUntil { "MediaEvents.firstQuartile" in omLog() }
        host.launched.pause()
        AdHost.waitUntil { "MediaEvents.pause" in omLog() }
        host.launched.resume()
        host.views(LearnMoreView::class.java).single().performClick()
        AdHost.waitUntil { "MediaEvents.adUserInteraction CLICK" in omLog() }
        host.completed()
        AdHost.waitUntil { "MediaEvents.complete" in omLog() }
        // Tearing the Activity down is expected to finish the native session.
        host.launched.pause().stop().destroy()
        val expected = listOf(
            "AdSessionContext.createNativeAdSessionContext DraraTix scripts=[vendor-a] customData=",
            "AdSession.registerAdView VideoView",
            "AdSession.start native",
            "AdSession.addFriendlyObstruction SkipControlView VIDEO_CONTROLS Skip Controls",
            "AdSession.addFriendlyObstruction LearnMoreView OTHER Learn more button",
            "MediaEvents.firstQuartile",
            "MediaEvents.pause",
            "MediaEvents.resume",
            "MediaEvents.adUserInteraction CLICK",
            "AdSession.finish native"
        )
        // containsAll ignores order and extra entries, unlike the exact list in
        // jsSessionsRunOneAtATime.
        assertTrue(omLog().toString(), omLog().containsAll(expected))
        assertEquals(0, host.count("/verify/not-executed"))
    }

    @Test
    fun verificationNotExecutedIsSentWhenTheOmSdkRefusesTheSession() {
        host.server.files["/omsdk-v1.js"] = omSdkJs
        // With this verification the test expects no native session start and the fallback ping
        // instead.
        host.launch(host.vastAd(verifications = listOf(verification(vendor = ""))))
        host.prepared()
        host.received("/verify/not-executed")
        assertFalse("AdSession.start native" in omLog())
    }

    @Test
    fun jsSessionsRunOneAtATime() {
        val app = RuntimeEnvironment.getApplication()
        // Built directly, without an Activity, so session calls can be made in any order.
        val manager = OmSessionManager(
            Partner.createPartner("DraraTix", "1.0.0"), NetworkController(), ThreadAssert(),
            "${host.server.url}/omsdk-v1.js", app, MainScope(), Dispatchers.IO
        )
        val webView = WebView(app)
        val view = View(app)
        manager.startJsSession("""{"forVideo":true,"customData":"c1"}""", webView)
        // A second start while a session is open is expected to be refused and logged, not to
        // create another session.
        manager.startJsSession("""{"forVideo":true}""", webView)
        manager.addFriendlyObstruction(view, FriendlyObstructionPurpose.OTHER, "Close")
        manager.removeFriendlyObstruction(view)
        // Removing the same view twice reaches the OM session twice and produces an error log.
        manager.removeFriendlyObstruction(view)
        manager.clearFriendlyObstructions()
        manager.endSession()
        // With forVideo false the last configuration value is expected to be NONE instead of
        // JAVASCRIPT; without customData the context logs null.
        manager.startJsSession("""{"forVideo":false}""", webView)
        manager.endSession()
        // JSON with no forVideo key is expected to fail to start, so nothing follows the last
        // finish in the OMID log.
        manager.startJsSession("""{"customData":"c3"}""", webView)

        val session = listOf("AdSession.createAdSession DEFINED_BY_JAVASCRIPT html", "AdSession.registerAdView WebView", "AdSession.start html")
        // Checks exact order: the partner is created once, then each session logs its context,
        // configuration, registration and start.
        assertEquals(
            listOf("Partner.createPartner DraraTix 1.0.0", "AdSessionContext.createHtmlAdSessionContext DraraTix customData=c1",
                "AdSessionConfiguration DEFINED_BY_JAVASCRIPT DEFINED_BY_JAVASCRIPT JAVASCRIPT JAVASCRIPT") + session +
                listOf("AdSession.addFriendlyObstruction View OTHER null", "AdSession.removeFriendlyObstruction View",
                    "AdSession.removeFriendlyObstruction View", "AdSession.removeAllFriendlyObstructions 0", "AdSession.finish html",
                    "AdSessionContext.createHtmlAdSessionContext DraraTix customData=null",
                    "AdSessionConfiguration DEFINED_BY_JAVASCRIPT DEFINED_BY_JAVASCRIPT JAVASCRIPT NONE") + session +
                "AdSession.finish html",
            omLog()
        )
        val log = ShadowLog.getLogsForTag("DraraTix").map { it.msg }
        assertTrue(log.contains("Existing Ad Session already exists."))
        assertTrue(log.any { it.startsWith("Error removing registered obstruction") })
        assertTrue(log.any { it.startsWith("Error starting js om ad session") })
    }
}
