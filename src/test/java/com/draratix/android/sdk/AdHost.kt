/*
 * Starts a local ad server and launches the ad Activity under Robolectric with a cached video and
 * a full set of Intent extras, then lets tests drive the video and wait for results. launch must
 * come first: activity, controller and videoView all read through the launched controller, which
 * each launch replaces. The waiting helpers poll the main looper and the server's request log,
 * matching paths by prefix. Closing the host closes the server.
 */
package com.draratix.android.sdk

import adserver.LocalAdServer
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.VideoView
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixActivity
import com.draratix.android.sdk.activity.DraraTixVastViewController
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastTrackingEvent
import com.draratix.android.sdk.preload.AssetCacheController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Plays the host's and the app's part for the tests: the ad-server stand-in, a cached video, the
 * Intent that launches the ad Activity, and the media player's callbacks.
 */
internal class AdHost : AutoCloseable {
    val server = LocalAdServer()
    lateinit var launched: ActivityController<DraraTixActivity>
    val activity get() = launched.get()
    /**
     * Throws if the Activity has no controller yet; launch waits until it has one.
     */
    val controller get() = activity.controller!!
    val videoView: VideoView get() = activity.findViewById<VideoView>(R.id.draratix_video_view)!!

    /**
     * Every name in EVENTS gets one tracking URL on the local server, such as start at
     * <server>/vast/start, so tests can watch the VAST pings arrive.
     */
    fun vastAd(skipOffset: Long = -1, clickThroughUrl: String? = null, verifications: List<VastAd.Verification> = emptyList()) =
        VastAd(
            VastAd.Linear(skipOffset),
            clickThroughUrl,
            EVENTS.map { VastTrackingEvent(it, "${server.url}/vast/$it") },
            verifications
        )

    fun launch(
        vastAd: VastAd?,
        saved: Bundle? = null,
        cacheVideo: Boolean = true,
        omSdkUrl: String = "${server.url}/omsdk-v1.js",
        createOnly: Boolean = false
    ): DraraTixVastViewController {
        val app = RuntimeEnvironment.getApplication()
        // The file name is the URL's last segment, so the video lands at
        // cacheDir/draratix_video/ad-1.mp4; the directory is made first because writeText does not
        // create parent directories.
        AssetCacheController.videoFile(MEDIA_URL, app).apply {
            parentFile!!.mkdirs()
            if (cacheVideo) writeText("video") else delete()
        }
        val intent = Intent(app, DraraTixActivity::class.java)
            .putExtra(DraraTixActivity.EXTRA_AD, AdData("ad-1", "viewing-0", "${server.url}/catalog"))
            .putExtra(DraraTixActivity.EXTRA_CACHE_ENTITY, AdCacheEntity(vastAd, MEDIA_URL))
            .putExtra(DraraTixActivity.EXTRA_AD_SERVER_URL, server.url)
            .putExtra(DraraTixActivity.EXTRA_OM_SDK_URL, omSdkUrl)
            .putExtra(DraraTixActivity.EXTRA_CATALOG_FRAME_PARAMS, "placement=rewarded")
        // With createOnly the Activity stops after onCreate; otherwise setup runs it up to resumed
        // and visible, restoring from saved when one is given.
        launched = Robolectric.buildActivity(DraraTixActivity::class.java, intent)
            .apply { if (createOnly) create() else if (saved == null) setup() else setup(saved) }
        waitUntil { activity.controller != null }
        return controller
    }

    /** The media player prepared the video: waits until it plays. */
    fun prepared(durationMs: Int = 10_000) {
        waitUntil { activity.findViewById<VideoView>(R.id.draratix_video_view) != null }
        shadowOf(videoView).setDuration(durationMs)
        // Calls the listener the VideoView registered, with a fresh MediaPlayer, as the real
        // player would once it is ready.
        shadowOf(videoView).onPreparedListener.onPrepared(MediaPlayer())
        waitUntil { videoView.isPlaying }
    }

    /** The video played on to positionMs, and its path reached the ad server. */
    fun playTo(positionMs: Int, path: String) {
        videoView.seekTo(positionMs)
        received(path)
    }

    fun closedWith(event: String, resultCode: Int) {
        waitUntil { activity.isFinishing }
        assertEquals(resultCode, shadowOf(activity).resultCode)
        assertEquals(event, shadowOf(activity).resultIntent.getStringExtra(DraraTixActivity.EXTRA_CLOSE_EVENT))
    }

    /**
     * Looks only at the direct children of the ad container.
     */
    fun <T : View> views(type: Class<T>) = controller.adContainer().let { c -> (0 until c.childCount).map(c::getChildAt) }.filterIsInstance(type)

    fun completed() = shadowOf(videoView).onCompletionListener.onCompletion(MediaPlayer())

    fun received(path: String) = waitUntil { server.requests.any { it.startsWith(path) } }

    /**
     * Matches by prefix, so requests with query strings still count toward the path.
     */
    fun count(path: String) = server.requests.count { it.startsWith(path) }

    override fun close() = server.close()

    companion object {
        const val MEDIA_URL = "https://cdn.example/video/ad-1.mp4"
        val EVENTS = listOf("impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "pause", "resume", "skip", "clickTracking", "error")

        /** Runs the main looper, its clock going on, until the condition holds. */
        fun waitUntil(condition: () -> Boolean) {
            // Uses a 10 s wall-clock deadline. Each round advances the main looper's clock by 10
            // ms before checking, so even a condition that already holds runs pending tasks once,
            // and the 5 ms sleep gives background threads time to work.
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                if (condition()) return
                assertTrue("timed out", System.currentTimeMillis() < deadline)
                Thread.sleep(5)
            }
        }
    }
}
