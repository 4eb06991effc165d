/*
 * Returns the OMSDK JS text. It reads the cached copy when one exists; otherwise it fetches
 * omSdkUrl through the manager's network controller, caches a successful body and returns it, or
 * returns null on any other response.
 */
package com.draratix.android.sdk.om

import android.content.Context
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.withContext

/**
 * Loads the OMSDK JS library from the cache, downloading and caching it when it is missing.
 */
internal class OmSdkJsLoader(
    private val omSdkUrl: String,
    private val manager: OmSessionManager,
    private val context: Context
) {
    suspend fun load(): String? {
        // The cache file name is the URL's last path segment, so "a/b/omsdk.js" gives "omsdk.js";
        // a URL with no "/" is used whole.
        val fileName = omSdkUrl.substringAfterLast("/")
        val file = withContext(manager.ioDispatcher) { OmSdkFileLookup(context, fileName).find() }

        if (file.exists()) {
            return file.readText()
        }

        val response = manager.networkController.getRequest(omSdkUrl)

        return if (response is NetworkResponse.Success) {
            val js = response.body
            // The writer first deletes the whole draratix_omsdk directory, so only this one file
            // stays cached.
            withContext(manager.ioDispatcher) { OmSdkCacheWriter(context, fileName, js).write() }
            js
        } else {
            DraraTixLog.e("Error with network call to fetch OM SDK js library. $omSdkUrl")
            null
        }
    }
}
