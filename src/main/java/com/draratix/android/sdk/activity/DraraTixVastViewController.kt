/*
 * Plays a full-screen VAST video ad and keeps its tracking, Open Measurement and overlay controls
 * in step with playback. Construction pulls the cached VastAd for the ad id and registers a load
 * tracker. initPlayback gets the audio service and, while no thank-you URL is known, collects VAST
 * events from the shared flow. The first resume loads the cached video into a VideoView and builds
 * the overlays. Once the video is prepared, impression and start are tracked and playback resumes.
 * Pausing saves the position and cancels the loops, while completion, skip and errors route to
 * finishAd or closeAd, gated by the shared adClosed, videoPrepared and destroyed flags.
 */
package com.draratix.android.sdk.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixBaseViewController.BaseViewControllerListener
import com.draratix.android.sdk.analytics.AdEventController
import com.draratix.android.sdk.analytics.AdProgressTracking
import com.draratix.android.sdk.analytics.AnalyticsEvent
import com.draratix.android.sdk.analytics.AnalyticsTracker
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.js.JavaScriptEngine
import com.draratix.android.sdk.fullscreen.FullScreenEvent
import com.draratix.android.sdk.graphics.LearnMoreView
import com.draratix.android.sdk.graphics.SkipControlView
import com.draratix.android.sdk.graphics.VideoControllerView
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.model.vast.VastTrackingEvent
import com.draratix.android.sdk.network.NetworkConnectionMonitor
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.om.OmAdSession
import com.draratix.android.sdk.powersavemode.PowerSaveMode
import com.draratix.android.sdk.preload.AssetCacheController
import com.draratix.android.sdk.presentation.ActivityResultListener
import com.draratix.android.sdk.presentation.AdStateTracker
import com.draratix.android.sdk.presentation.PresentationState
import com.draratix.android.sdk.tracking.TrackingDelegate
import com.draratix.android.sdk.utility.DpUtils
import com.draratix.android.sdk.utility.ErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.InternetConnectionDialog
import com.draratix.android.sdk.vast.VastEvent
import com.draratix.android.sdk.vast.VastLoadRequest
import com.draratix.android.sdk.vast.VastSessionRequest
import com.draratix.android.sdk.webview.DraraTixWebView
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Hands most collaborators to the base controller and keeps the ad, the event, cache and network
 * controllers, the error tracker, the tracking delegate, the OM custom data and the VAST event
 * flow for its own methods.
 */
internal class DraraTixVastViewController(
    activity: AppCompatActivity,
    savedInstanceState: Bundle?,
    private val ad: AdData,
    private val eventController: AdEventController,
    private val cacheController: AssetCacheController,
    draraTixBaseViewControllerListener: BaseViewControllerListener,
    private val clientErrorController: AnalyticsTracker,
    activityResultListener: ActivityResultListener,
    placementName: String,
    internal val trackingDelegate: TrackingDelegate,
    openMeasurementController: OmAdSession?,
    private val omCustomData: String,
    private val trampolineFlow: SharedFlow<VastEvent>,
    adProgressTracking: AdProgressTracking,
    private val networkController: NetworkController,
    powerSaveMode: PowerSaveMode,
    scope: CoroutineScope,
    assert: ThreadAssert,
    internetConnectionDialog: InternetConnectionDialog,
    networkConnectionMonitor: NetworkConnectionMonitor,
    webView: DraraTixWebView,
    adStateTracker: AdStateTracker,
    jsEngine: JavaScriptEngine,
    fullScreenFlow: SharedFlow<FullScreenEvent>,
    catalogFrameParams: String
) : DraraTixBaseViewController(
    activity,
    savedInstanceState,
    draraTixBaseViewControllerListener,
    activityResultListener,
    placementName,
    powerSaveMode,
    adProgressTracking,
    webView,
    openMeasurementController,
    ad,
    scope,
    assert,
    networkConnectionMonitor,
    internetConnectionDialog,
    adStateTracker = adStateTracker,
    jsEngine = jsEngine,
    fullScreenFlow = fullScreenFlow,
    catalogFrameParams = catalogFrameParams
) {

    companion object {
        internal const val DEFAULT_FLAGS = 0
    }

    // Set once in init from ad.id; only the client error message in onVideoError reads it.
    private val adId: String
    private lateinit var assetCacheEntity: AdCacheEntity
    // Assigned only when the cache entity carries a VastAd; initPlayback checks isInitialized and
    // closes the ad before any other method can read it uninitialized.
    private lateinit var vastAd: VastAd
    // Taken from the VAST click-through URL; when null, setupViews builds no learn-more button.
    private var learnMoreUrl: String? = null
    // Starts empty and stays empty when there is no VastAd; onVideoPrepared only starts an OM
    // native session when this list has entries.
    private var adVerifications: List<VastAd.Verification> = mutableListOf()

    // Must run on the main thread; the base viewing id is updated from the ad before anything is
    // tracked.
    init {
        threadAssert.runningOnMainThread()
        updateViewingId(ad.viewingId)
        adId = ad.id
        assetCacheEntity = cacheController.getAssetCacheEntity(ad.id)
        assetCacheEntity.vastAd?.also {
            vastAd = it
            // Registering a tracker is a suspend call, so it runs in a coroutine and may finish
            // after init returns.
            launch {
                trackingDelegate.addTracker(VastLoadRequest(vastAd, networkController))
            }
            learnMoreUrl = vastAd.clickThroughUrl
            adVerifications = vastAd.adVerifications
        }
    }

    // Created lazily by loadVideo on the first resume; pauseVideo, resumeVideo, stopPlayback and
    // showExitDialog test isInitialized before touching it.
    lateinit var videoView: VideoView
    // Non-null only for skippable ads, after setupViews has added it to the container.
    internal var skipControl: SkipControlView? = null
    private var learnMoreButton: LearnMoreView? = null
    lateinit var draraTixVideoController: VideoControllerView
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusListener: AudioManager.OnAudioFocusChangeListener

    private var videoPath: String? = null

    // Playback position in milliseconds saved by pauseVideo; 0 means play from the start, and a
    // non-zero value makes resumeVideo seek back and report a resume.
    private var videoPosition = 0
    // Set on completion or skip and never cleared here; once true, pausing, resuming, taps,
    // learn-more and relayout all do nothing.
    internal var adClosed = false

    // progressJob and trackingJob hold the loops started in resumeVideo; cancelJobs cancels both
    // on pause or error.
    private var progressJob: Job? = null
    private var trackingJob: Job? = null
    private var stopJob: Job? = null
    // Makes destroyAd run its body at most once.
    private var destroyed = false
    // Set on the first prepare; before that onGlobalLayout leaves the overlay layout alone.
    private var videoPrepared = false

    override fun initPlayback() {
        // Presenting is set even when the ad then closes for lack of a VastAd.
        displayState = PresentationState.Presenting
        // Without a VastAd nothing can play: the error is reported, closeAd runs in a coroutine,
        // and the audio setup is skipped.
        if (!::vastAd.isInitialized) {
            val message = "Ad state is not valid. The operation could not be completed."
            DraraTixLog.e(message)
            clientErrorController.sendClientError(ErrorType.HYPRErrorTypeVastPlayerError, message, 4)
            launch {
                isFinished = true
                closeAd(AnalyticsEvent.UNKNOWN)
            }
            return
        }

        // audioManager and the focus listener must exist before setAudioFocusMonitoring is called
        // from pause, resume or stop.
        audioManager = activity.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        createAudioFocusListener()

        // Events are collected only while no thank-you URL is set; collecting a SharedFlow never
        // completes, so this coroutine runs until the scope is cancelled.
        if (thankYouUrl == null) {
            launch {
                trampolineFlow.collect { handleVastEvent(it) }
            }
        }
    }

    // Focus is given up first, then every player listener is removed so the stopped view cannot
    // call back into this controller.
    public override fun stopPlayback() {
        setAudioFocusMonitoring(false)

        if (::videoView.isInitialized) {
            videoView.stopPlayback()
            videoView.setOnClickListener(null)
            videoView.setOnErrorListener(null)
            videoView.setOnCompletionListener(null)
            videoView.setOnPreparedListener(null)
        }
        stopJob?.cancel()
        super.stopPlayback()
    }

    override fun pauseAd() {
        pauseVideo()
        sendLifecycleEvent("onPause")
    }

    override fun resumeAd() {
        super.resumeAd()
        resumeVideo()
    }

    // The web view is attached hidden, with a tag and id for lookup; restoreState makes it visible
    // when the payout is complete.
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun attachWebView() {
        super.attachWebView()

        webView.tag = webView.javaClass.simpleName
        webView.id = R.id.draratix_primary_web_view

        adContainer().addView(webView, webViewLayoutParams())
        webView.visibility = View.GONE
    }

    // The same listener instance has to be passed to both requestAudioFocus and abandonAudioFocus,
    // so it is created once and kept in a field.
    private fun createAudioFocusListener() {
        threadAssert.runningOnMainThread()

        // Use a focus listener to pause playback whenever we lose focus
        audioFocusListener = AudioManager.OnAudioFocusChangeListener(::onAudioFocusChange)
    }

    // Inside apply, this is the new VideoView, so onVideoPrepared and onVideoClicked receive it;
    // the click listener goes on the whole ad container so a tap anywhere in it reaches
    // onVideoClicked.
    private fun createVideoView(): VideoView {
        threadAssert.runningOnMainThread()

        return VideoView(activity.applicationContext).apply {
            tag = VideoView::class.java.simpleName
            id = R.id.draratix_video_view
            setOnPreparedListener { this@DraraTixVastViewController.onVideoPrepared(this, it) }
            setOnCompletionListener(this@DraraTixVastViewController::onVideoCompleted)
            adContainer().setOnClickListener { this@DraraTixVastViewController.onVideoClicked(this, it) }
            setOnErrorListener(this@DraraTixVastViewController::onVideoError)
        }
    }

    // Places the learn-more button at the left, above the video controller, with a side margin
    // that depends on the current orientation and a bottom margin of 25dp.
    private fun buildLearnMoreLayoutParams(): RelativeLayout.LayoutParams {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // Rotation alone does not give the orientation, so the current pixel size decides the
        // device's natural orientation; for example ROTATION_90 with 2340x1080 pixels counts as
        // portrait-natural and maps to LANDSCAPE.
        val orientation = if ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && height > width) ||
            (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && width > height)
        ) {
            // Device's natural orientation is portrait
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to portrait.")
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            // Device's natural orientation is landscape
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to landscape.")
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }

        // Portrait and reverse portrait get a 7dp side margin and every other result gets 20dp,
        // both converted to pixels for the current display.
        val margin = if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 7 else 20
        return RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            // The ABOVE rule uses the controller's id, so this may only run after setupViews has
            // created draraTixVideoController.
            addRule(RelativeLayout.ABOVE, draraTixVideoController.id)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(
                DpUtils.dpToPx(margin, activity),
                0,
                0,
                DpUtils.dpToPx(25, activity)
            )
        }
    }

    // Mirrors the learn-more placement for the skip control: aligned right, with the
    // orientation-dependent margin on the right and 25dp at the bottom.
    private fun buildSkipControlLayoutParams(): RelativeLayout.LayoutParams {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // For example ROTATION_0 with 1080x2340 pixels is portrait-natural and gives PORTRAIT, so
        // the right margin is 7dp.
        val orientation = if ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && height > width) ||
            (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && width > height)
        ) {
            // Device's natural orientation is portrait
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to portrait.")
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        } else {
            // Device's natural orientation is landscape
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> {
                    DraraTixLog.e("Unknown screen orientation. Defaulting to landscape.")
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }

        val margin = if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 7 else 20
        return RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ABOVE, draraTixVideoController.id)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            setMargins(
                0,
                0,
                DpUtils.dpToPx(margin, activity),
                DpUtils.dpToPx(25, activity)
            )
        }
    }

    // Nothing happens once the activity is finishing; otherwise the web view is blanked and any
    // playing video stopped before the dialog opens with a click action bound to this controller.
    private fun showExitDialog() {
        threadAssert.runningOnMainThread()

        if (!activity.isFinishing) {
            webView.loadUrl("about:blank", null)

            if (::videoView.isInitialized && videoView.isPlaying) {
                videoView.stopPlayback()
            }

            ExitDialog.show(
                activity,
                ExitClickAction(this)
            )
        }
    }

    // The loops are cancelled even when there is no video view yet, so a pause before loading
    // still stops them.
    private fun pauseVideo() {
        threadAssert.runningOnMainThread()
        cancelJobs()

        if (!::videoView.isInitialized) {
            DraraTixLog.e("VideoView has not been initialized when moving to the onPause state.")
            return
        }

        if (!adClosed) {
            setAudioFocusMonitoring(false)
            // Only a positive position is saved, so a pause before playback starts keeps the
            // earlier value; pausing at 12500 ms stores 12500.
            if (videoView.currentPosition > 0) {
                DraraTixLog.d("Pausing video at position ${videoView.currentPosition}")
                videoPosition = videoView.currentPosition
            }
            videoView.pause()
            launch { trackingDelegate.trackPause() }
        }
    }

    // The first call has no video view, so it launches loadVideo and returns; playback then starts
    // when onVideoPrepared calls this method again.
    private fun resumeVideo() {
        DraraTixLog.d("resumeVideo")
        threadAssert.runningOnMainThread()

        if (!::videoView.isInitialized) {
            launch {
                loadVideo()
            }
            return
        }

        // Playback stays stopped while the exit dialog is up, after the ad has closed, or while
        // the video already plays.
        if (ExitDialog.isShowing()) {
            return
        }

        if (adClosed || videoView.isPlaying) {
            return
        }

        videoView.setVisibility(View.VISIBLE)

        threadAssert.runningOnMainThread()
        // Both loops are started anew on every resume and cancelled by pauseVideo through
        // cancelJobs.
        trackingJob = launch {
            runTrackingLoop(this@DraraTixVastViewController)
        }
        progressJob = launch {
            runProgressLoop(this@DraraTixVastViewController)
        }

        // A saved position with a player back at 0 means the video must seek first: seekOnPrepared
        // seeks when the player is prepared and onSeekComplete starts it. For example
        // videoPosition 12500 with currentPosition 0 takes the seek path.
        if (videoPosition != 0 && videoView.currentPosition <= 0) {
            videoView.setOnPreparedListener(this::seekOnPrepared)
        } else {
            DraraTixLog.d("Resuming video at position ${videoView.currentPosition}.")
            videoView.start()
        }
        // The overlays start hidden on each resume; a tap on the container shows or hides them.
        draraTixVideoController.setVisibility(View.INVISIBLE)
        skipControl?.setVisibility(View.INVISIBLE)

        // A resume is only reported when a position was saved, so the first start is not tracked
        // as a resume.
        if (videoPosition > 0) {
            launch {
                trackingDelegate.trackResume()
            }
        }
        setAudioFocusMonitoring(true)
    }

    // Builds the overlay controls and needs vastAd, which loadVideo only reaches after
    // initPlayback has checked it.
    private fun setupViews() {
        threadAssert.runningOnMainThread()

        // Video Controller
        val context = activity.applicationContext
        // The close button starts hidden; a click on it records the close through trackCloseClick
        // in a coroutine.
        draraTixVideoController = VideoControllerView(context, showCloseButton).apply {
            setCloseButtonOnClickListener {
                launch {
                    trackCloseClick(this@DraraTixVastViewController)
                }
            }
            visibility = View.INVISIBLE
        }
        adContainer().addView(
            draraTixVideoController,
            VideoControllerView.VideoControllerLayout.createLayoutParams(activity)
        )

        // Skip Control
        if (vastAd.isSkippable) {
            // The VAST skip offset is truncated to an Int and passed as the minimum offset in
            // milliseconds; once the skip control reports that skipping is possible, the
            // controller's close button is shown.
            val minimumOffsetMS = vastAd.linear.skipOffset.toInt()
            SkipControlView(activity, minimumOffsetMS, threadAssert).apply {
                setSkipControllerListener(object : SkipControlView.SkipControllerListener {
                    override fun onSkipAvailable() {
                        draraTixVideoController.setCloseButtonHidden(false)
                    }
                })
                // Tapping the skip control follows the same path as a close: track skip, mark the
                // ad closed, finish without completion.
                setOnClickListener(this@DraraTixVastViewController::onCloseClicked)

                adContainer().addView(this, buildSkipControlLayoutParams())
                skipControl = this
            }
        }

        // Learn More
        learnMoreUrl?.also { link ->
            learnMoreButton = LearnMoreView(activity, threadAssert).apply {
                setOnClickListener { this@DraraTixVastViewController.onLearnMoreClicked(link, it) }
                adContainer().addView(this, buildLearnMoreLayoutParams())
                // The button stays invisible until an ad payload has arrived; the ready branch of
                // handleVastEvent makes it visible later.
                visibility = if (adPayload != null) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    internal fun cancelJobs() {
        threadAssert.runningOnMainThread()
        trackingJob?.cancel()
        progressJob?.cancel()
    }

    // Gathers the URL of every tracking event whose name contains verificationNotExecuted across
    // all verifications and sends a GET to each in turn; a failed request is only logged and the
    // loop goes on.
    private suspend fun sendVastTrackingUrls() {
        val verificationNotExecutedTrackingUrlsFromVast = vastAd.adVerifications
            .flatMap { vastVerification ->
                vastVerification.trackingEvents.filter {
                    it.event.contains("verificationNotExecuted")
                }.map { it.url }
            }
        for (url in verificationNotExecutedTrackingUrlsFromVast) {
            val result = networkController.getRequest(url)
            if (!result.isSuccessful) {
                DraraTixLog.e("Error sending vast tracking for url $url")
            }
        }
    }

    // The media asset URL is asserted non-null; a null cached path means the cache entry claims a
    // video file that cannot be found.
    private suspend fun loadVideo() {
        val videoLocation = cacheController.getCachedVideoPath(assetCacheEntity.mediaAssetUrl!!, activity)
        if (videoLocation != null) {
            videoView = createVideoView()
            videoView.requestFocus()
            // On API 26 and later, AUDIOFOCUS_NONE stops the VideoView from requesting focus
            // itself, so focus is handled only through setAudioFocusMonitoring.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
            }
            setupViews()
            videoView.setVisibility(View.VISIBLE)
            videoView.bringToFront()
            draraTixVideoController.bringToFront()
            skipControl?.bringToFront()
            learnMoreButton?.bringToFront()

            // Index 0 puts the video first among the container's children, under the views added
            // earlier.
            adContainer().addView(videoView, 0, webViewLayoutParams())
            videoPath = videoLocation
            // Setting the path starts preparation; onVideoPrepared runs when the player is ready.
            videoView.setVideoPath(videoPath)
        } else {
            // With the file gone, the cache entry is deleted and reset, the error is reported and
            // tracked, and the ad closes with VAST_VIDEO_DOES_NOT_EXIST.
            val message = "Video does not exist, even though assetCacheEntity is stating it is completed."
            DraraTixLog.e(message)
            cacheController.deleteAsset(assetCacheEntity.mediaAssetUrl!!)
            cacheController.resetAsset(assetCacheEntity.mediaAssetUrl!!)
            clientErrorController.sendClientError(ErrorType.HYPRErrorTypeVastPlayerError, message, 4)
            isFinished = true
            trackingDelegate.trackError()
            closeAd(AnalyticsEvent.VAST_VIDEO_DOES_NOT_EXIST)
        }
    }

    // Uses the stream-based focus calls with STREAM_MUSIC and AUDIOFOCUS_GAIN; the result of the
    // request is not checked.
    private fun setAudioFocusMonitoring(monitorAudioFocus: Boolean) {
        threadAssert.runningOnMainThread()

        DraraTixLog.d("Monitoring audio focus change $monitorAudioFocus")
        if (monitorAudioFocus) {
            audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioManager.abandonAudioFocus(audioFocusListener)
        }
    }

    // Rebuilding the layout params recomputes orientation and margins, so the overlays follow a
    // rotation; this is skipped before preparation and after close.
    override fun onGlobalLayout() {
        super.onGlobalLayout()
        // Reposition the overlay views after a layout change
        if (!adClosed && videoPrepared) {
            learnMoreButton?.layoutParams = buildLearnMoreLayoutParams()
            skipControl?.layoutParams = buildSkipControlLayoutParams()
            draraTixVideoController.layoutParams = VideoControllerView.VideoControllerLayout.createLayoutParams(activity)
        }
    }

    // Blanks the web view, tracks the close, writes the viewing id into the activity intent under
    // draratix_viewing_id_key and ends the OM session before the base teardown.
    override fun destroyAd() {
        threadAssert.runningOnMainThread()
        if (!destroyed) {
            destroyed = true
            webView.loadUrl("about:blank", null)
            launch {
                trackingDelegate.trackClose()
            }
            activity.intent.putExtra("draratix_viewing_id_key", viewingId)
            omAdSession?.endSession()
            super.destroyAd()
        }
    }

    // On API 26 and later SEEK_CLOSEST seeks to the exact saved frame rather than a nearby sync
    // frame; older versions seek through the VideoView. Playback starts only in onSeekComplete.
    private fun seekOnPrepared(mp: MediaPlayer) {
        DraraTixLog.d("Video prepared.  Setting seek location to $videoPosition")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mp.seekTo(videoPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
            videoView.seekTo(videoPosition)
        }
        mp.setOnSeekCompleteListener(this::onSeekComplete)
    }

    private fun onAudioFocusChange(focusChange: Int) {
        threadAssert.runningOnMainThread()

        // Any kind of focus loss pauses a playing video; regaining focus does nothing here, so
        // playback only restarts through resumeVideo.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS
        ) {
            if (videoView.isPlaying) {
                DraraTixLog.d("Audio focus loss while playing video")
                pauseVideo()
            }
        }
    }

    // adClosed stops a second completion from finishing twice; true marks a full view, where a
    // skip passes false.
    private fun onVideoCompleted(mp: MediaPlayer?) {
        if (!adClosed) {
            adClosed = true
            launch {
                finishAd(this@DraraTixVastViewController, true)
            }
        }
    }

    // Reports and tracks the error, clears the cached asset, stops the loops and closes the ad;
    // returning true marks the error as handled, so the completion listener is not called.
    private fun onVideoError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        val message = "There was an error trying to play the video."
        DraraTixLog.e(message)

        launch {
            trackingDelegate.trackError()
        }

        launch {
            cacheController.deleteAsset(assetCacheEntity.mediaAssetUrl!!)
            cacheController.resetAsset(assetCacheEntity.mediaAssetUrl!!)
        }

        clientErrorController.sendClientError(ErrorType.HYPRErrorTypeVastPlayerError, "There was an error trying to play the video for ad id: $adId", 3)
        cancelJobs()
        launch {
            isFinished = true
            closeAd(AnalyticsEvent.UNKNOWN)
        }
        return true
    }

    // The listener is removed so a later prepare does not repeat impression and start tracking.
    private fun onVideoPrepared(videoView: VideoView, mp: MediaPlayer?) {
        threadAssert.runningOnMainThread()

        videoPrepared = true

        videoView.setOnPreparedListener(null)

        // OM setup, the tracking calls and resumeVideo run in one coroutine, so impression,
        // creativeView and start are sent only after the OM session step is done.
        launch {
            omAdSession?.also {
                if (adVerifications.isNotEmpty()) {
                    val adSessionStarted = it.startNativeSession(
                        adView = this@DraraTixVastViewController.videoView,
                        vastAd = vastAd,
                        customData = omCustomData
                    )
                    // When the native session fails to start, the verificationNotExecuted URLs are
                    // sent; otherwise the overlays are declared friendly obstructions and an OM
                    // tracker is added.
                    if (!adSessionStarted) {
                        sendVastTrackingUrls()
                    } else {
                        skipControl?.also { skipControlView ->
                            it.addFriendlyObstruction(
                                friendlyObstruction = skipControlView,
                                purpose = FriendlyObstructionPurpose.VIDEO_CONTROLS,
                                description = "Skip Controls"
                            )
                        }

                        learnMoreButton?.also { learnMoreButtonView ->
                            it.addFriendlyObstruction(
                                friendlyObstruction = learnMoreButtonView,
                                purpose = FriendlyObstructionPurpose.OTHER,
                                description = "Learn more button"
                            )
                        }
                        // The tracker gets the video duration in milliseconds as a Float.
                        trackingDelegate.addTracker(it.getTracker(this@DraraTixVastViewController.videoView.duration.toFloat()))
                    }
                }
            }

            trackingDelegate.trackImpression()
            trackingDelegate.trackCreativeView()
            trackingDelegate.trackStart()
            resumeVideo()
        }
    }

    // While the video plays, a tap toggles the controller and skip control together; while it is
    // paused and not closed, a tap resumes it.
    private fun onVideoClicked(videoView: VideoView, view: View?) {
        if (!adClosed && videoView.isPlaying) {
            threadAssert.runningOnMainThread()

            if (draraTixVideoController.getVisibility() == View.INVISIBLE) {
                draraTixVideoController.setVisibility(View.VISIBLE)
                skipControl?.setVisibility(View.VISIBLE)
            } else {
                draraTixVideoController.setVisibility(View.INVISIBLE)
                skipControl?.setVisibility(View.INVISIBLE)
            }
        } else if (!adClosed && !videoView.isPlaying) {
            resumeVideo()
        }
    }

    // Runs the script through a javascript: URL in the web view.
    override fun evaluateScript(script: String) {
        this.webView.loadUrl("javascript:$script", null)
    }

    // After a restore the video is not resumed: with the payout complete the web view shows the
    // end screen HTML, else the thank-you URL, else the error is reported and the ad closes with
    // COMPLETE_NO_THANK_YOU; without payout the ad closes with UNKNOWN.
    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        if (this.payoutComplete) {
            this.webView.visibility = View.VISIBLE

            this.endscreenHtml?.let {
                this.webView.loadData(this.ad.baseUrl, it.toByteArray())
            } ?: this.thankYouUrl?.let { url ->
                this.webView.loadUrl(url, null)
            } ?: run {
                this.clientErrorController.sendClientError(ErrorType.HYPRErrorTypeSDKInternalError, "thank_you_url cannot be null, when payout is complete.", 4)
                launch {
                    this@DraraTixVastViewController.isFinished = true
                    closeAd(AnalyticsEvent.COMPLETE_NO_THANK_YOU)
                }
            }
        } else {
            launch {
                this@DraraTixVastViewController.isFinished = true
                closeAd(AnalyticsEvent.UNKNOWN)
            }
        }
    }

    // Tracks the skip, then marks the ad closed and finishes it with false, meaning it was not
    // watched to completion.
    private fun onCloseClicked(view: View?) {
        launch {
            trackingDelegate.trackSkip()
        }
        adClosed = true

        launch {
            finishAd(this@DraraTixVastViewController, false)
        }
    }

    @SuppressLint("WrongConstant")
    @Suppress("UNUSED_PARAMETER")
    private fun onLearnMoreClicked(learnMoreUrl: String, v: View) {
        // Taps after the ad has closed are ignored.
        if (adClosed) {
            return
        }
        // The URL opens at once, and the click-through event and the tracker call then run in
        // separate coroutines.
        openUrl(learnMoreUrl)
        launch {
            eventController.sendClickThroughEvent(viewingId)
        }
        launch {
            trackingDelegate.trackClickThrough()
        }
    }

    // Starts playback only once the seek from seekOnPrepared has finished, so the video resumes at
    // the saved position.
    private fun onSeekComplete(mp: MediaPlayer) {
        DraraTixLog.d("Seek completed.  Resuming video to position ${videoView.currentPosition}.")
        mp.start()
    }

    // An error event reports the failure and shows the exit dialog. A ready event stores the
    // payload, thank-you URL and viewing id, adds a session tracker built from them, updates the
    // base viewing id and shows the learn-more button.
    private suspend fun handleVastEvent(vastEvent: VastEvent) {
        when (vastEvent) {
            is VastEvent.VastEventError -> {
                DraraTixLog.e("Error with call to catalog frame for vast with ad id: ${ad.id}")
                clientErrorController.sendClientError(ErrorType.HYPRErrorExitingAd, "Error with call to catalog frame for vast.", 3)
                showExitDialog()
            }
            is VastEvent.VastEventReady -> {
                adPayload = vastEvent.adPayload
                thankYouUrl = vastEvent.thankYouUrl
                viewingId = vastEvent.adPayload.viewingId
                trackingDelegate.addTracker(
                    VastSessionRequest(
                        eventController = eventController,
                        baseUrl = vastEvent.adPayload.baseUrl,
                        adId = vastEvent.adPayload.adId,
                        viewingId = viewingId!!,
                        threadAssert = threadAssert,
                    )
                )
                updateViewingId(vastEvent.adPayload.viewingId)
                learnMoreButton?.visibility = View.VISIBLE
            }
        }
    }
}
