package com.draratix.android.sdk.presentation

import com.draratix.android.sdk.analytics.AnalyticsEvent

/**
 * Takes the result of an ad when it closes.
 */
internal interface ActivityResultListener {

    fun onAdResult(payoutComplete: Boolean, event: AnalyticsEvent)
}
