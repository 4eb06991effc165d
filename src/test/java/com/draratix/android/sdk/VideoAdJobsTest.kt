/*
 * Robolectric tests for the VAST video ad screen, each built around one AdHost. A test launches an
 * ad through the host and steps the player with prepared, playTo and completed. It then checks the
 * requests recorded for the ad, the views shown, the close reason with its result code, and the
 * payout flag. Checks on state that only settles later go through AdHost.waitUntil instead of
 * asserting at once.
 */
package com.draratix.android.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import com.draratix.android.sdk.AdHost.Companion.MEDIA_URL
import com.draratix.android.sdk.graphics.LearnMoreView
import com.draratix.android.sdk.preload.AssetCacheController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoAdJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host, and tearDown
     * closes it afterwards.
     */
    private val host = AdHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun playsTheVideoAndFinishesWithPayout() {
        val controller = host.launch(host.vastAd())
        host.prepared()
        assertTrue(host.videoView.isPlaying)
        // The player must play the copy that AssetCacheController cached for MEDIA_URL, not the
        // remote address.
        assertEquals(AssetCacheController.videoFile(MEDIA_URL, host.activity).absolutePath, shadowOf(host.videoView).videoPath)
        listOf("impression", "creativeView", "start").forEach { host.received("/vast/$it") }
        // With no skip offset the ad offers no skip control, and with no click-through URL it adds
        // no LearnMoreView.
        assertNull(controller.skipControl)
        assertTrue(host.views(LearnMoreView::class.java).isEmpty())
        // Each quartile path must arrive as the position passes it, and the check at the end
        // requires that each one was sent exactly once.
        host.playTo(2_600, "/vast/firstQuartile")
        host.playTo(5_100, "/vast/midpoint")
        host.playTo(7_600, "/vast/thirdQuartile")
        host.completed()
        host.received("/vast/complete")
        host.closedWith("COMPLETE_NO_THANK_YOU", Activity.RESULT_OK)
        assertTrue(controller.payoutComplete)
        listOf("firstQuartile", "midpoint", "thirdQuartile").forEach { assertEquals(1, host.count("/vast/$it")) }
    }

    @Test
    fun skipBecomesUsableAfterTheOffsetAndClosesWithoutPayout() {
        val controller = host.launch(host.vastAd(skipOffset = 5_000))
        host.prepared()
        val skip = controller.skipControl!!
        // With skipOffset 5000, a position of 4900 leaves the skip disabled and the close button
        // gone. At exactly 5000 both become usable, so the offset bound is inclusive, and the
        // enabling is awaited rather than checked at once.
        host.playTo(4_900, "/vast/firstQuartile")
        assertFalse(skip.isEnabled)
        assertEquals(View.GONE, controller.draraTixVideoController.closeButton.visibility)
        host.playTo(5_000, "/vast/midpoint")
        AdHost.waitUntil { skip.isEnabled }
        assertEquals(View.VISIBLE, controller.draraTixVideoController.closeButton.visibility)
        // A skip sends the skip path and cancels with UNKNOWN. It leaves the payout unset and
        // never sends complete.
        skip.performClick()
        host.received("/vast/skip")
        host.closedWith("UNKNOWN", Activity.RESULT_CANCELED)
        assertFalse(controller.payoutComplete)
        assertEquals(0, host.count("/vast/complete"))
    }

    @Test
    fun learnMoreOpensTheClickThroughUrl() {
        val url = "https://advertiser.example/product"
        host.launch(host.vastAd(clickThroughUrl = url))
        host.prepared()
        val learnMore = host.views(LearnMoreView::class.java).single()
        learnMore.performClick()
        // The click must start an ACTION_VIEW intent for the click-through URL and report both the
        // VAST click tracking and click_through with the viewing id.
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
        host.received("/vast/clickTracking")
        host.received("/click_through?viewing_id=viewing-0")
        // Once the video has completed, the same LearnMoreView starts no activity.
        host.completed()
        learnMore.performClick()
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun pauseAndResumeKeepThePositionAndStopTheLoops() {
        host.launch(host.vastAd())
        host.prepared()
        host.playTo(3_000, "/vast/firstQuartile")
        host.launched.pause()
        host.received("/vast/pause")
        assertFalse(host.videoView.isPlaying)
        assertEquals(3_000, host.videoView.currentPosition)
        // A seek to 6000 while paused, followed by two seconds of main looper time, must send no
        // midpoint. The position checks stay stopped until resume, which then reports the midpoint
        // from the new position.
        host.videoView.seekTo(6_000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(0, host.count("/vast/midpoint"))
        host.launched.resume()
        host.received("/vast/resume")
        assertTrue(host.videoView.isPlaying)
        host.received("/vast/midpoint")

        // Losing audio focus through the listener of the last focus request pauses playback and
        // sends a second pause request.
        val audioManager = host.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(host.videoView.isPlaying)
        AdHost.waitUntil { host.count("/vast/pause") == 2 }
    }

    @Test
    fun adWithoutVastSendsAClientErrorAndCloses() {
        // A launch with no VAST ad reports a VAST player error and cancels with UNKNOWN.
        host.launch(null)
        host.received("/client_error?type=HYPRErrorTypeVastPlayerError")
        host.closedWith("UNKNOWN", Activity.RESULT_CANCELED)
    }

    @Test
    fun missingVideoFileClosesTheAd() {
        // With the video left out of the cache, the ad also sends the VAST error path and closes
        // with VAST_VIDEO_DOES_NOT_EXIST.
        host.launch(host.vastAd(), cacheVideo = false)
        host.received("/client_error?type=HYPRErrorTypeVastPlayerError")
        host.received("/vast/error")
        host.closedWith("VAST_VIDEO_DOES_NOT_EXIST", Activity.RESULT_CANCELED)
    }

    @Test
    fun playerErrorDeletesTheVideoAndCloses() {
        host.launch(host.vastAd())
        // The error is fired only after a VideoView is in the view tree, so that the shadow holds
        // its error listener.
        AdHost.waitUntil { host.views(android.widget.VideoView::class.java).isNotEmpty() }
        shadowOf(host.videoView).onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        host.received("/vast/error")
        host.received("/client_error?type=HYPRErrorTypeVastPlayerError")
        host.closedWith("UNKNOWN", Activity.RESULT_CANCELED)
        // A player error must also delete the cached video file.
        assertFalse(AssetCacheController.videoFile(MEDIA_URL, host.activity).exists())
    }

    @Test
    fun recreatedActivityRestoresThePaidOutAd() {
        host.launch(host.vastAd())
        // The end screen web view loads the thanks URL given here once the video completes, and
        // saveInstanceState must keep that URL.
        host.controller.vastAdReady("viewing-7", host.server.url, "ad-1", "${host.server.url}/thanks")
        host.prepared()
        host.completed()
        AdHost.waitUntil { shadowOf(host.controller.webView).lastLoadedUrl == "${host.server.url}/thanks" }
        val saved = Bundle().also { host.launched.saveInstanceState(it) }

        // Relaunching with the saved state must load the same URL again and leave the web view
        // visible.
        host.launch(host.vastAd(), saved = saved)
        AdHost.waitUntil { shadowOf(host.controller.webView).lastLoadedUrl == "${host.server.url}/thanks" }
        assertEquals(View.VISIBLE, host.controller.webView.visibility)

        // With end screen HTML added to the same bundle, the web view is given that HTML through
        // loadDataWithBaseURL.
        saved.putString("draratix_endscreen_html", "<p>Thanks</p>")
        host.launch(host.vastAd(), saved = saved)
        AdHost.waitUntil { shadowOf(host.controller.webView).lastLoadDataWithBaseURL?.data == "<p>Thanks</p>" }

        // A bundle that holds only the payout flag reports an SDK internal error, yet the ad still
        // closes as paid out with RESULT_OK.
        host.launch(host.vastAd(), saved = Bundle().apply { putBoolean("draratix_payout_complete", true) })
        host.received("/client_error?type=HYPRErrorTypeSDKInternalError")
        host.closedWith("COMPLETE_NO_THANK_YOU", Activity.RESULT_OK)

        // A bundle with nothing saved in it closes as UNKNOWN with RESULT_CANCELED.
        host.launch(host.vastAd(), saved = Bundle())
        host.closedWith("UNKNOWN", Activity.RESULT_CANCELED)
    }
}
