/*
 * Reports client errors without waiting for the result. The URL is built on the caller's thread
 * and the request is launched in the shared scope. A failed request is only logged.
 */
package com.draratix.android.sdk.analytics

import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.ErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * Reports client errors to the ad server.
 */
internal class AnalyticsTracker(
    private val networkController: NetworkController,
    private val adServerUrl: String,
    scope: CoroutineScope
) : CoroutineScope by scope {

    fun sendClientError(errorType: ErrorType, message: String, severity: Int) {
        // Only the message is form-encoded, so "bad file" becomes "bad+file"; the type is an enum
        // name and the severity an int.
        val url = "$adServerUrl/client_error?type=${errorType.name}&severity=$severity" +
            "&message=${URLEncoder.encode(message, "UTF-8")}"
        launch {
            if (!networkController.getRequest(url).isSuccessful) {
                DraraTixLog.e("Error sending client error $errorType")
            }
        }
    }
}
