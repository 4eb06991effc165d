package com.draratix.android.sdk.om

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File

/**
 * Utility class for writing the OMSDK JS file back to the device's cache dir.
 */
internal class OmSdkCacheWriter(
    private val context: Context,
    private val fileName: String,
    private val jsContents: String
) {

    fun write() {
        val cacheDir = File("${context.cacheDir.absolutePath}/draratix_omsdk/")
        // Delete any old versions of the cached OMSDK js.
        if (cacheDir.exists()) {
            val deleteSuccessful = cacheDir.deleteRecursively()
            DraraTixLog.d("Cleaning cache directory successful = $deleteSuccessful")
        }

        // Write the new file to disk.
        cacheDir.mkdir()
        File(cacheDir, fileName).writeText(jsContents)
    }
}
