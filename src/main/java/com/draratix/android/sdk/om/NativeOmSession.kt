/*
 * Opens an OM SDK native session for a natively played VAST video. startSession must run on the
 * main thread. It turns each VAST verification into a verification script resource and builds a
 * native context from the partner, the OM SDK JS and the custom data. It configures a video
 * session with a begin-to-render impression, owned natively for both impressions and media events.
 * It then stores the session and its MediaEvents, passes the ad view to setAdView and starts the
 * session. Before startSession, adSession and mediaEvents are null: createVideoEvents returns a
 * no-op tracker and addFriendlyObstruction does nothing. Clearing and removing obstructions and
 * ending the session pass this object to same-named top-level functions.
 */
package com.draratix.android.sdk.om

import android.view.View
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.VerificationScriptResource
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import java.net.URL

/**
 * An open measurement session for a natively played VAST video: the OM SDK JS runs one
 * verification script per verification of the VAST, and the player reports the media events.
 */
internal class NativeOmSession(
    private val omPartner: Partner,
    private val omSdkJs: String,
    private val vastAd: VastAd,
    private val customData: String,
    private val assert: ThreadAssert
) : OmSession {

    /**
     * Null until startSession has created the session.
     */
    override var adSession: AdSession? = null

    /**
     * Created together with the session and null before it; createVideoEvents depends on it.
     */
    private var mediaEvents: MediaEvents? = null

    /**
     * Example: before startSession this returns OmNoOpVideoEvents; afterwards it returns an
     * OmVideoTracker that wraps the media events and the given duration.
     */
    override fun createVideoEvents(duration: Float): ImpressionTracker =
        mediaEvents?.let { OmVideoTracker(it, duration) } ?: OmNoOpVideoEvents()

    override fun clearFriendlyObstructions() {
        return clearFriendlyObstructions(this)
    }

    override fun removeFriendlyObstruction(friendlyObstruction: View) {
        return removeFriendlyObstruction(this, friendlyObstruction)
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        description: String?
    ) {
        try {
            // Before startSession, adSession is null and the obstruction is silently not
            // registered.
            adSession?.addFriendlyObstruction(friendlyObstruction, purpose, description)
        } catch (e: IllegalArgumentException) {
            // A view the OM SDK rejects is logged and skipped instead of thrown.
            DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun endSession() {
        return endSession(this)
    }

    /**
     * Throws IllegalArgumentException when the OM SDK refuses the session.
     */
    override fun startSession(adView: View) {
        // Throws IllegalStateException off the main thread.
        assert.runningOnMainThread()
        // A bad scriptUrl throws MalformedURLException here, so one bad verification stops the
        // whole session; with no verifications, the list is empty.
        val scripts = vastAd.adVerifications.map {
            VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendor, URL(it.scriptUrl), it.parameters)
        }
        // The null argument is the content URL, so none is given.
        val context = AdSessionContext.createNativeAdSessionContext(omPartner, omSdkJs, scripts, null, customData)
        // Arguments: video creative, impression counted when rendering begins, native impression
        // and media-event owners, and false, which leaves verification scripts not isolated.
        val session = AdSession.createAdSession(
            AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NATIVE,
                false
            ),
            context
        )
        adSession = session
        // The OM SDK requires MediaEvents to be created before the session is started.
        mediaEvents = MediaEvents.createMediaEvents(session)
        setAdView(adView)
        // Starting comes last, after the media events and the ad view are in place.
        session.start()
    }
}
