package com.draratix.android.sdk.activity

import android.view.View
import com.draratix.android.sdk.analytics.AnalyticsEvent
import kotlinx.coroutines.delay

private const val LOOP_INTERVAL_MS = 250L

/**
 * Passes the video's position to the trackers while the video plays.
 */
internal suspend fun runTrackingLoop(controller: DraraTixVastViewController) {
    while (true) {
        controller.trackingDelegate.trackProgress(
            controller.videoView.currentPosition.toLong(),
            controller.videoView.duration.toLong()
        )
        delay(LOOP_INTERVAL_MS)
    }
}

/**
 * Passes the video's position to the skip control while the video plays.
 */
internal suspend fun runProgressLoop(controller: DraraTixVastViewController) {
    while (true) {
        controller.skipControl?.updateProgress(controller.videoView.currentPosition)
        delay(LOOP_INTERVAL_MS)
    }
}

/**
 * The close button of the video controller skips the rest of the video.
 */
internal suspend fun trackCloseClick(controller: DraraTixVastViewController) {
    controller.adClosed = true
    controller.trackingDelegate.trackSkip()
    finishAd(controller, false)
}

/**
 * Stops the video. A completed video pays out, then shows the thank-you page or, without one,
 * closes the ad; otherwise the ad closes without payout.
 */
internal suspend fun finishAd(controller: DraraTixVastViewController, payoutComplete: Boolean) {
    controller.cancelJobs()
    controller.stopPlayback()
    if (!payoutComplete) {
        controller.isFinished = true
        controller.closeAd(AnalyticsEvent.UNKNOWN)
        return
    }
    controller.payoutComplete = true
    controller.trackingDelegate.trackComplete()
    val thankYouUrl = controller.thankYouUrl
    if (thankYouUrl != null) {
        controller.webView.visibility = View.VISIBLE
        controller.webView.bringToFront()
        controller.webView.loadUrl(thankYouUrl)
    } else {
        controller.isFinished = true
        controller.closeAd(AnalyticsEvent.COMPLETE_NO_THANK_YOU)
    }
}
