package com.draratix.android.example

import adserver.LocalAdServer
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.widget.VideoView
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixActivity
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastTrackingEvent
import com.draratix.android.sdk.preload.AssetCacheController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the ad Activity under Robolectric for one VAST ad, doing only the host's and the app's
 * part, and prints the requests that the ad server (the stand-in on 127.0.0.1) received.
 */
@RunWith(RobolectricTestRunner::class)
class AdExample {

    @Test
    fun playOneAd() = LocalAdServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val mediaUrl = "https://cdn.example/video/ad-1.mp4"
        // The app: the preload left the video in its cache.
        AssetCacheController.videoFile(mediaUrl, app).apply { parentFile!!.mkdirs(); writeText("video") }

        // The host launches the ad Activity for the ad.
        val vastAd = VastAd(
            VastAd.Linear(),
            trackingEvents = listOf("impression", "start", "complete").map { VastTrackingEvent(it, "${server.url}/vast/$it") }
        )
        val intent = Intent(app, DraraTixActivity::class.java)
            .putExtra(DraraTixActivity.EXTRA_AD, AdData("ad-1", null, "${server.url}/catalog"))
            .putExtra(DraraTixActivity.EXTRA_CACHE_ENTITY, AdCacheEntity(vastAd, mediaUrl))
            .putExtra(DraraTixActivity.EXTRA_AD_SERVER_URL, server.url)
            .putExtra(DraraTixActivity.EXTRA_OM_SDK_URL, "${server.url}/omsdk-v1.js")
        val activity = Robolectric.buildActivity(DraraTixActivity::class.java, intent).setup().get()

        // The media player prepares the video, plays it through and completes.
        val videoView = waitFor { activity.findViewById<VideoView>(R.id.draratix_video_view) }
        shadowOf(videoView).setDuration(10_000)
        shadowOf(videoView).onPreparedListener.onPrepared(MediaPlayer())
        waitFor { videoView.isPlaying.takeIf { it } }
        shadowOf(videoView).onCompletionListener.onCompletion(MediaPlayer())
        waitFor { activity.isFinishing.takeIf { it } }

        println("The ad server received:")
        server.requests.forEach { println("  GET $it") }
        println("The ad closed with result ${shadowOf(activity).resultCode}, " +
            shadowOf(activity).resultIntent.getStringExtra(DraraTixActivity.EXTRA_CLOSE_EVENT))
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            value()?.let { return it }
            Thread.sleep(5)
        }
        error("timed out")
    }
}
