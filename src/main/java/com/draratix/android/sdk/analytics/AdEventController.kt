/*
 * Builds GET URLs for click-through and viewing events and sends them through NetworkController. A
 * failed request is only logged; nothing is thrown or retried.
 */
package com.draratix.android.sdk.analytics

import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Sends the events of a viewing to the ad server.
 */
internal class AdEventController(
    private val networkController: NetworkController,
    private val adServerUrl: String
) {

    suspend fun sendClickThroughEvent(viewingId: String?) {
        // Example: a null viewingId produces "viewing_id=null".
        send("$adServerUrl/click_through?viewing_id=$viewingId")
    }

    suspend fun sendViewingEvent(baseUrl: String, adId: String, viewingId: String, event: String) {
        send("$baseUrl/viewing?ad_id=$adId&viewing_id=$viewingId&event=$event")
    }

    private suspend fun send(url: String) {
        if (!networkController.getRequest(url).isSuccessful) {
            DraraTixLog.e("Error sending ad event for url $url")
        }
    }
}
