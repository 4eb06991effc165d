/*
 * Turns tracker callbacks into VAST tracking pings. Each handled callback maps to a VAST event
 * name, and the ad's URLs for that name are requested with GET one at a time. Buffering, volume
 * and progress callbacks send nothing. A response that is not successful is logged, and the loop
 * moves on to the next URL.
 */
package com.draratix.android.sdk.vast

import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Fires the VAST ad's tracking URLs for each event.
 */
internal class VastLoadRequest(
    private val vastAd: VastAd,
    private val networkController: NetworkController
) : ImpressionTracker {

    override suspend fun onImpression() = fire("impression")

    override suspend fun onCreativeView() = fire("creativeView")

    override suspend fun onStart() = fire("start")

    override suspend fun onComplete() = fire("complete")

    override suspend fun onPause() = fire("pause")

    override suspend fun onResume() = fire("resume")

    /**
     * Buffering and volume changes have no mapped VAST event here, so they are dropped.
     */
    override suspend fun onBufferStart() = Unit

    override suspend fun onBufferFinish() = Unit

    override suspend fun onVolumeChange() = Unit

    override suspend fun onFullscreen() = fire("fullscreen")

    override suspend fun onExitFullscreen() = fire("exitFullscreen")

    override suspend fun onSkip() = fire("skip")

    override suspend fun onClick() = fire("clickTracking")

    override suspend fun onFirstQuartile() = fire("firstQuartile")

    override suspend fun onMidPoint() = fire("midpoint")

    override suspend fun onThirdQuartile() = fire("thirdQuartile")

    override suspend fun onProgress(duration: Long) = Unit

    override suspend fun onError() = fire("error")

    override suspend fun onClose() = fire("close")

    /**
     * Sends the URLs in order, each after the previous request returns.
     */
    private suspend fun fire(event: String) {
        for (url in vastAd.trackingUrls(event)) {
            if (!networkController.getRequest(url).isSuccessful) {
                DraraTixLog.e("Error sending vast tracking for url $url")
            }
        }
    }
}
