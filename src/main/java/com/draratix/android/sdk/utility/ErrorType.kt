/*
 * Enumerates three error kinds; PageJobsTest expects HYPRErrorExitingAd in a client_error request.
 */
package com.draratix.android.sdk.utility

internal enum class ErrorType {
    HYPRErrorTypeVastPlayerError,
    HYPRErrorTypeSDKInternalError,
    HYPRErrorExitingAd
}
