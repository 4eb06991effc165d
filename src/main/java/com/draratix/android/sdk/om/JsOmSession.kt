/*
 * Creates and runs an open measurement session for an HTML ad in a WebView, where the ad's
 * JavaScript defines the creative type and the impression type and owns the impression.
 * startSession parses the sessionData JSON and picks the media events owner from its "forVideo"
 * flag. It then builds the AdSession, registers the view and starts the session. The obstruction
 * and end methods forward to the shared top-level helpers with this session, so they act on the
 * adSession field and do nothing while it is null.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.JsonUtils
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import org.json.JSONException
import org.json.JSONObject

/**
 * Wrapper around the open measurement AdSession class providing integrated logging and convenience methods
 *
 */
internal class JsOmSession(private val omPartner: Partner, private val sessionData: String) : OmSession {

    /**
     * Null until startSession creates the session, and null again after endSession; it also stays
     * null if creation fails, which turns later calls into no-ops.
     */
    override var adSession: AdSession? = null

    /**
     * The duration is ignored because this session never sends native media events.
     */
    override fun createVideoEvents(duration: Float): ImpressionTracker {
        return OmNoOpVideoEvents()
    }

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
        // The description is dropped here, and the helper always passes null as the detailed
        // reason.
        return addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    override fun endSession() {
        return endSession(this)
    }

    @Throws(JSONException::class)
    override fun startSession(adView: View) {
        // A malformed sessionData, or a missing or non-boolean "forVideo", throws JSONException to
        // the caller before any session exists.
        val sessionJson = JSONObject(sessionData)
        val forVideo = sessionJson.getBoolean("forVideo")
        val customData = JsonUtils.optString(sessionJson, "customData")

        // For example, {"forVideo":true} gives JAVASCRIPT, so the ad's script reports media
        // events; false gives NONE.
        val videoEventsOwner: Owner = if (forVideo) {
            Owner.JAVASCRIPT
        } else {
            Owner.NONE
        }

        try {
            // The cast throws ClassCastException when adView is not a WebView, and that exception
            // is not caught here.
            val context = AdSessionContext.createHtmlAdSessionContext(
                omPartner, adView as WebView,
                null,
                customData
            )

            adSession = AdSession.createAdSession(
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.DEFINED_BY_JAVASCRIPT,
                    ImpressionType.DEFINED_BY_JAVASCRIPT,
                    Owner.JAVASCRIPT,
                    videoEventsOwner,
                    false
                ),
                context
            )
        } catch (e: IllegalArgumentException) {
            // After the log, adSession keeps the value it had before, and the two calls below are
            // skipped if that value is null.
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }
        // The view is registered before start; both calls go through the null-safe reference.
        setAdView(adView)
        adSession?.start()
    }
}
