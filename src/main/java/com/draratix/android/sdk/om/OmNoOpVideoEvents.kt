/*
 * Ignores every tracking event: each override returns Unit at once, and onCreativeView, which it
 * does not override, falls back to the interface's empty default. Because it implements all of
 * ImpressionTracker, a TrackingDelegate can hold it like any other tracker, and a tracker can
 * delegate to it to fill the callbacks it does not handle, as TrackingDelegateTest does.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.ImpressionTracker

/**
 * An empty implementation of the ImpressionTracker which is used when
 * there is no active session providing a tracker.
 */
internal class OmNoOpVideoEvents : ImpressionTracker {
    override suspend fun onStart() = Unit

    override suspend fun onImpression() = Unit

    override suspend fun onPause() = Unit

    override suspend fun onResume() = Unit

    override suspend fun onComplete() = Unit

    override suspend fun onSkip() = Unit

    override suspend fun onBufferStart() = Unit

    override suspend fun onBufferFinish() = Unit

    override suspend fun onClick() = Unit

    override suspend fun onFullscreen() = Unit

    override suspend fun onExitFullscreen() = Unit

    override suspend fun onVolumeChange() = Unit

    override suspend fun onFirstQuartile() = Unit

    override suspend fun onMidPoint() = Unit

    override suspend fun onThirdQuartile() = Unit

    override suspend fun onProgress(duration: Long) = Unit

    override suspend fun onError() = Unit

    override suspend fun onClose() = Unit
}
