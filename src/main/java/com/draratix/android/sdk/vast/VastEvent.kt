package com.draratix.android.sdk.vast

/**
 * What the catalog frame reports about the VAST ad.
 */
internal sealed class VastEvent {

    object VastEventError : VastEvent()

    data class VastEventReady(val adPayload: AdPayload, val thankYouUrl: String?) : VastEvent()
}

/**
 * The viewing that the catalog frame opened for the ad.
 */
internal data class AdPayload(val viewingId: String, val baseUrl: String, val adId: String)
