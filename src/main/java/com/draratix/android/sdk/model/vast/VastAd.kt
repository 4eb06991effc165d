package com.draratix.android.sdk.model.vast

import java.io.Serializable

/**
 * A VAST ad with one linear creative. trackingEvents holds every tracking URL of the ad
 * (impression, error, clickTracking and the creative's events), each under its VAST event name.
 */
data class VastAd(
    val linear: Linear,
    val clickThroughUrl: String? = null,
    val trackingEvents: List<VastTrackingEvent> = emptyList(),
    val adVerifications: List<Verification> = emptyList()
) : Serializable {

    val isSkippable: Boolean
        get() = linear.skipOffset >= 0

    /**
     * skipOffset is in milliseconds; a negative value means the creative can't be skipped.
     */
    data class Linear(val skipOffset: Long = -1) : Serializable

    data class Verification(
        val vendor: String,
        val scriptUrl: String,
        val parameters: String?,
        val trackingEvents: List<VastTrackingEvent> = emptyList()
    ) : Serializable

    fun trackingUrls(event: String): List<String> = trackingEvents.filter { it.event == event }.map { it.url }
}
