/*
 * Internal contract for one open measurement session: implementations create the library AdSession
 * in startSession and keep it in adSession, and the shared helpers read it and reset it to null.
 */
package com.draratix.android.sdk.om

import android.view.View
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import org.json.JSONException

internal interface OmSession {

    fun createVideoEvents(duration: Float): ImpressionTracker

    fun clearFriendlyObstructions()

    fun removeFriendlyObstruction(friendlyObstruction: View)

    fun addFriendlyObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose, description: String?)

    fun endSession()

    @Throws(JSONException::class)
    fun startSession(adView: View)

    /**
     * Mutable so the shared endSession helper can clear it.
     */
    var adSession: AdSession?
}
