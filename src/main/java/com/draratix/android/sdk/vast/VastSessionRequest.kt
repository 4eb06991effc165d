/*
 * Sends some of the viewing events to the ad server through AdEventController, tagged with this
 * viewing's base URL, ad id and viewing id. Start, complete, skip and the three quartiles are
 * reported. Pause, resume, click and the other playback callbacks do nothing, and impression,
 * creative view, error and close keep the interface's empty defaults.
 */
package com.draratix.android.sdk.vast

import com.draratix.android.sdk.analytics.AdEventController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.tracking.ImpressionTracker

/**
 * Reports the progress of a viewing to the ad server.
 */
internal class VastSessionRequest(
    private val eventController: AdEventController,
    private val baseUrl: String,
    private val adId: String,
    private val viewingId: String,
    private val threadAssert: ThreadAssert,
) : ImpressionTracker {

    override suspend fun onStart() = report("start")

    override suspend fun onComplete() = report("complete")

    override suspend fun onPause() = Unit

    override suspend fun onResume() = Unit

    override suspend fun onBufferStart() = Unit

    override suspend fun onBufferFinish() = Unit

    override suspend fun onVolumeChange() = Unit

    override suspend fun onFullscreen() = Unit

    override suspend fun onExitFullscreen() = Unit

    override suspend fun onSkip() = report("skip")

    override suspend fun onClick() = Unit

    override suspend fun onFirstQuartile() = report("first_quartile")

    override suspend fun onMidPoint() = report("midpoint")

    override suspend fun onThirdQuartile() = report("third_quartile")

    override suspend fun onProgress(duration: Long) = Unit

    /**
     * Checks the thread through threadAssert before sending. PageJobsTest expects a first quartile
     * to reach <baseUrl>/viewing?ad_id=ad-1&viewing_id=viewing-7&event=first_quartile.
     */
    private suspend fun report(event: String) {
        threadAssert.runningOnMainThread()
        eventController.sendViewingEvent(baseUrl, adId, viewingId, event)
    }
}
