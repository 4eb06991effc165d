/*
 * Pairs one VAST event name with one tracking URL; Serializable so it can travel in an Intent.
 */
package com.draratix.android.sdk.model.vast

import java.io.Serializable

data class VastTrackingEvent(val event: String, val url: String) : Serializable
