package com.draratix.android.sdk

import android.app.Activity
import com.draratix.android.sdk.activity.DraraTixActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoAdJobsTest {
    private val host = AdHost().also { org.robolectric.shadows.ShadowLog.stream = System.out }

    @After
    fun tearDown() = host.close()

    @Test
    fun playsTheVideoAndFinishesWithPayout() {
        val controller = host.launch(host.vastAd())
        host.prepared()
        listOf("impression", "creativeView", "start").forEach { host.received("/vast/$it") }
        host.playTo(2_600, "/vast/firstQuartile")
        host.playTo(5_100, "/vast/midpoint")
        host.playTo(7_600, "/vast/thirdQuartile")
        host.completed()
        host.received("/vast/complete")
        AdHost.waitUntil { host.activity.isFinishing }
        assertTrue(controller.payoutComplete)
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).resultCode)
        assertEquals("COMPLETE_NO_THANK_YOU", shadowOf(host.activity).resultIntent.getStringExtra(DraraTixActivity.EXTRA_CLOSE_EVENT))
        assertEquals(1, host.count("/vast/firstQuartile"))
        assertEquals(1, host.count("/vast/midpoint"))
    }
}
