/*
 * Checks that TrackingDelegate sends each quartile once, and in order, as progress reports arrive.
 */
package com.draratix.android.sdk

import com.draratix.android.sdk.om.OmNoOpVideoEvents
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.draratix.android.sdk.tracking.TrackingDelegate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackingDelegateTest {

    @Test
    fun quartilesAreTrackedOnceEachInOrder() = runBlocking {
        val events = mutableListOf<String>()
        // Delegates everything to the no-op tracker and records only the three quartile callbacks.
        val tracker = object : ImpressionTracker by OmNoOpVideoEvents() {
            override suspend fun onFirstQuartile() { events += "first" }
            override suspend fun onMidPoint() { events += "mid" }
            override suspend fun onThirdQuartile() { events += "third" }
        }
        val delegate = TrackingDelegate().apply { addTracker(tracker) }
        // A zero duration sends no quartile. 8,000 of 10,000 gives 3, so all three quartiles fire
        // at once. The later calls reach 3 again, or 4 capped at 3, and add nothing.
        delegate.trackProgress(8_000, 0)
        delegate.trackProgress(8_000, 10_000)
        delegate.trackProgress(9_000, 10_000)
        delegate.trackProgress(10_000, 10_000)
        assertEquals(listOf("first", "mid", "third"), events)
    }
}
