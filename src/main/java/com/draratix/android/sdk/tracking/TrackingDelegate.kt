/*
 * Fans each ad event out to the trackers given to addTracker, in the order they were added, one
 * suspending call after another. Progress updates also drive the quartile callbacks, and a set of
 * the quartiles already reached keeps them from repeating.
 */
package com.draratix.android.sdk.tracking

/**
 * Passes each event of the ad on to every tracker added so far.
 */
internal class TrackingDelegate {

    private val trackers = mutableListOf<ImpressionTracker>()
    /**
     * Holds the quartiles 1 to 3 already sent; it is never cleared, so it lasts as long as this
     * delegate.
     */
    private val quartilesTracked = mutableSetOf<Int>()

    fun addTracker(tracker: ImpressionTracker) {
        trackers += tracker
    }

    suspend fun trackImpression() = track { it.onImpression() }

    suspend fun trackCreativeView() = track { it.onCreativeView() }

    suspend fun trackStart() = track { it.onStart() }

    suspend fun trackPause() = track { it.onPause() }

    suspend fun trackResume() = track { it.onResume() }

    suspend fun trackComplete() = track { it.onComplete() }

    suspend fun trackSkip() = track { it.onSkip() }

    suspend fun trackClickThrough() = track { it.onClick() }

    suspend fun trackError() = track { it.onError() }

    suspend fun trackClose() = track { it.onClose() }

    /**
     * Passes the position on and tracks each quartile it has reached, once per ad.
     */
    suspend fun trackProgress(positionMs: Long, durationMs: Long) {
        track { it.onProgress(positionMs) }
        // With a zero or negative duration the division below cannot run, so only onProgress goes
        // out.
        if (durationMs <= 0) return
        // For example, 2,600 of 10,000 ms gives 10,400 / 10,000 = 1, so only quartile 1; 10,000 of
        // 10,000 gives 4, capped at 3; a negative position leaves the range empty.
        for (quartile in 1..minOf(3, (positionMs * 4 / durationMs).toInt())) {
            if (quartilesTracked.add(quartile)) {
                when (quartile) {
                    1 -> track { it.onFirstQuartile() }
                    2 -> track { it.onMidPoint() }
                    else -> track { it.onThirdQuartile() }
                }
            }
        }
    }

    private suspend fun track(event: suspend (ImpressionTracker) -> Unit) {
        // Iterates over a copy, so a tracker added during a callback only gets later events; a
        // tracker that throws stops the ones after it.
        trackers.toList().forEach { event(it) }
    }
}
