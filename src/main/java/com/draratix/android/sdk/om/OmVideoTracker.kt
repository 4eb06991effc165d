/*
 * Forwards video playback callbacks from an ImpressionTracker to open measurement MediaEvents, one
 * library call per callback. Each forwarding method logs the callback name at debug level and
 * calls the matching MediaEvents method. It logs the library's IllegalStateException instead of
 * rethrowing it, and also IllegalArgumentException for the calls that take arguments, so a
 * measurement error does not escape to the player. Buffer, volume, fullscreen and progress
 * callbacks send nothing. The class keeps no state beyond the MediaEvents instance and the
 * duration fixed at construction, and the order of events is left to the caller.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.ImpressionTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.media.InteractionType
import com.iab.omid.library.jungroup.adsession.media.MediaEvents

/**
 * Only onStart reads duration.
 */
internal class OmVideoTracker(private val mediaEvents: MediaEvents, private val duration: Float) :
    ImpressionTracker {

    override suspend fun onStart() {
        DraraTixLog.d("onStart")
        try {
            // The duration is fixed when the tracker is built, the volume at full; onVolumeChange does not update it.
            // Both exception types are caught because start checks its numeric arguments.
            mediaEvents.start(duration, 1.0f)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onComplete() {
        DraraTixLog.d("onComplete")
        try {
            mediaEvents.complete()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onPause() {
        DraraTixLog.d("onPause")
        try {
            // Pause and resume take no arguments, so only the state error is caught.
            mediaEvents.pause()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onResume() {
        DraraTixLog.d("onResume")
        try {
            mediaEvents.resume()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * Buffering is not reported, so measurement receives no buffer events from this tracker.
     */
    override suspend fun onBufferStart() {
        // no-op
    }

    override suspend fun onBufferFinish() {
        // no-op
    }

    override suspend fun onVolumeChange() {
        // no-op
    }

    /**
     * Player size changes are not reported in either direction.
     */
    override suspend fun onFullscreen() {
        // no-op
    }

    override suspend fun onExitFullscreen() {
        // no-op
    }

    override suspend fun onSkip() {
        DraraTixLog.d("onSkip")
        try {
            // Reports that the user skipped the ad.
            mediaEvents.skipped()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onClick() {
        DraraTixLog.d("onClick")
        try {
            // Every click is reported as a CLICK interaction; both exception types are caught
            // because this call takes an argument.
            mediaEvents.adUserInteraction(InteractionType.CLICK)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onFirstQuartile() {
        DraraTixLog.d("onFirstQuartile")
        try {
            // The player decides when each quartile is reached, because this class does no timing
            // of its own.
            mediaEvents.firstQuartile()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onMidPoint() {
        DraraTixLog.d("onMidPoint")
        try {
            mediaEvents.midpoint()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onThirdQuartile() {
        DraraTixLog.d("onThirdQuartile")
        try {
            mediaEvents.thirdQuartile()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * The Long parameter shadows the duration property, so inside this method the name refers to
     * the argument, not the constructor value.
     */
    override suspend fun onProgress(duration: Long) {
        // no-op
    }
}
