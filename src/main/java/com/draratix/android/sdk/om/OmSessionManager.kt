/*
 * Holds at most one OM measurement session, either a JS session tied to a WebView or a native
 * session for a view and VAST ad, and forwards obstruction, end and tracker calls to it. Each
 * session method first asserts the main thread. omSdkJs must be filled in, for example by
 * OmSdkInitializer, before a native session can start. Ending the session empties the slot so that
 * a new one can start.
 */
package com.draratix.android.sdk.om

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.tracking.ImpressionTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.Partner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException

/**
 * An [OmAdSession] implementation that delegates to a backing [OmSession] when one is active.
 * Without an active session the methods are no-ops.
 */
class OmSessionManager(
    private val omPartner: Partner,
    internal val networkController: NetworkController,
    private val assert: ThreadAssert,
    internal val omSdkUrl: String,
    internal val context: Context,
    coroutineScope: CoroutineScope,
    internal val ioDispatcher: CoroutineDispatcher
) : CoroutineScope by coroutineScope, OmAdSession {

    /**
     * While this is non-null, both start methods refuse to create another session; endSession sets
     * it back to null.
     */
    private var activeSession: OmSession? = null

    /**
     * Set by OmSdkInitializer and left null when the download fails, which makes
     * startNativeSession return false.
     */
    internal var omSdkJs: String? = null

    override fun startJsSession(sessionData: String, webView: WebView) {
        assert.runningOnMainThread()
        if (activeSession != null) {
            DraraTixLog.d("Existing Ad Session already exists.")
            return
        }

        try {
            // The field is assigned only after startSession returns, so a JSONException from
            // construction or start leaves the slot empty.
            activeSession = JsOmSession(omPartner, sessionData).also { it.startSession(webView) }
        } catch (e: JSONException) {
            DraraTixLog.d("Error starting js om ad session - ${e.localizedMessage}")
        }
    }

    override fun startNativeSession(adView: View, vastAd: VastAd, customData: String): Boolean {
        assert.runningOnMainThread()
        if (activeSession != null) {
            DraraTixLog.d("Existing Ad Session already exists.")
            return false
        }

        // An empty string counts as missing too, so a cached but empty JS file also blocks native
        // sessions.
        if (omSdkJs.isNullOrEmpty()) {
            DraraTixLog.d("OM JS does not exist or is empty")
            return false
        }

        try {
            NativeOmSession(
                omPartner,
                omSdkJs!!,
                vastAd,
                customData,
                assert
            ).also { activeSession = it }.startSession(adView)

            // True means that a native session was created and started; every other path returns
            // false.
            return true
        } catch (e: JSONException) {
            DraraTixLog.d("Error starting native om ad session - ${e.localizedMessage}")
        } catch (e: IllegalArgumentException) {
            DraraTixLog.d("Error starting native om ad session - ${e.localizedMessage}")
        }

        return false
    }

    override fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        description: String?
    ) {
        assert.runningOnMainThread()
        try {
            // With no active session this does nothing; an IllegalArgumentException from the
            // session is logged, not propagated.
            activeSession?.addFriendlyObstruction(friendlyObstruction, purpose, description)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun removeFriendlyObstruction(friendlyObstruction: View) {
        assert.runningOnMainThread()
        try {
            activeSession?.removeFriendlyObstruction(friendlyObstruction)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun clearFriendlyObstructions() {
        assert.runningOnMainThread()
        try {
            activeSession?.clearFriendlyObstructions()
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error removing all friendly obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun endSession() {
        assert.runningOnMainThread()
        // The session is ended before the field is cleared, so the next start call can create a
        // fresh session.
        activeSession?.endSession()
        activeSession = null
    }

    /**
     * Without an active session an OmNoOpVideoEvents is returned, so callers always receive a
     * tracker and need no null check.
     */
    override fun getTracker(mediaDuration: Float): ImpressionTracker =
        activeSession?.createVideoEvents(mediaDuration) ?: OmNoOpVideoEvents()
}
