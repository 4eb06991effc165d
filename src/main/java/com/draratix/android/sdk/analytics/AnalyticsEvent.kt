package com.draratix.android.sdk.analytics

/**
 * Why an ad was closed.
 */
internal enum class AnalyticsEvent {
    UNKNOWN,
    VAST_VIDEO_DOES_NOT_EXIST,
    COMPLETE_NO_THANK_YOU
}
