/*
 * Declares the ad-facing measurement contract and the internal helpers that OmSession
 * implementations delegate to. Each helper reaches session.adSession through a null-safe call, so
 * it does nothing before a session exists. The add and remove helpers log IllegalArgumentException
 * instead of throwing it. endSession finishes the session and then clears the reference, so a
 * repeated call finds null and has no effect.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose

/**
 * Open measurement for an ad: one session at a time, on a web view (JS) or on a native view.
 */
interface OmAdSession {

    fun startJsSession(sessionData: String, webView: WebView)

    /**
     * Answers whether the session started.
     */
    fun startNativeSession(adView: View, vastAd: VastAd, customData: String): Boolean

    fun addFriendlyObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose, description: String?)

    fun removeFriendlyObstruction(friendlyObstruction: View)

    fun clearFriendlyObstructions()

    fun endSession()

    fun getTracker(mediaDuration: Float): ImpressionTracker
}

internal fun OmSession.setAdView(adView: View) {
    this.adSession?.registerAdView(adView)
}

internal fun addFriendlyObstruction(session: OmSession, friendlyObstruction: View, purpose: FriendlyObstructionPurpose) {
    try {
        // Passes null as the detailed reason whatever description the caller supplied.
        session.adSession?.addFriendlyObstruction(friendlyObstruction, purpose, null)
    } catch (e: IllegalArgumentException) {
        DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
    }
}

internal fun removeFriendlyObstruction(session: OmSession, friendlyObstruction: View) {
    try {
        session.adSession?.removeFriendlyObstruction(friendlyObstruction)
    } catch (e: IllegalArgumentException) {
        DraraTixLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
    }
}

internal fun clearFriendlyObstructions(session: OmSession) {
    session.adSession?.removeAllFriendlyObstructions()
}

internal fun endSession(session: OmSession) {
    session.adSession?.finish()
    // After this, measuring again requires a fresh startSession.
    session.adSession = null
}
