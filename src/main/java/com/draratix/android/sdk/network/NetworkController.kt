/*
 * Performs GET requests on Dispatchers.IO and returns a NetworkResponse rather than throwing. A
 * 2xx status reads the whole body as text. Any other status, or an IOException, gives Failure and
 * a debug log. The connection is disconnected in every case after it opens.
 */
package com.draratix.android.sdk.network

import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NetworkController {

    suspend fun getRequest(url: String): NetworkResponse = withContext(Dispatchers.IO) {
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it also ends as
            // Failure.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Reading responseCode is what sends the request. Example: 404 gives Failure,
                // while 200 reads the body.
                if (connection.responseCode in 200..299) {
                    NetworkResponse.Success(connection.inputStream.bufferedReader().use { it.readText() })
                } else {
                    DraraTixLog.d("GET $url answered ${connection.responseCode}")
                    NetworkResponse.Failure
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            DraraTixLog.d("GET $url failed: $e")
            NetworkResponse.Failure
        }
    }
}
