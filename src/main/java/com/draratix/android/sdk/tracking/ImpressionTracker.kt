/*
 * Lists the callbacks a tracker gets for a playing ad; every one suspends, so an implementation
 * may do network work before returning.
 */
package com.draratix.android.sdk.tracking

/**
 * Receives the events of a playing ad from the [TrackingDelegate].
 */
interface ImpressionTracker {

    /**
     * Impression, creative view, error and close have empty defaults, so a tracker may leave them
     * out; the rest must be implemented.
     */
    suspend fun onImpression() {}

    suspend fun onCreativeView() {}

    suspend fun onStart()

    suspend fun onComplete()

    suspend fun onPause()

    suspend fun onResume()

    suspend fun onBufferStart()

    suspend fun onBufferFinish()

    suspend fun onVolumeChange()

    suspend fun onFullscreen()

    suspend fun onExitFullscreen()

    suspend fun onSkip()

    suspend fun onClick()

    suspend fun onFirstQuartile()

    suspend fun onMidPoint()

    suspend fun onThirdQuartile()

    suspend fun onProgress(duration: Long)

    suspend fun onError() {}

    suspend fun onClose() {}
}
