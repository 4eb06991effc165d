package com.draratix.android.sdk.om

import android.content.Context
import java.io.File

/**
 * Utility class for looking up the OMSDK JS file in the device's cache.
 */
internal class OmSdkFileLookup(
    private val context: Context,
    private val fileName: String
) {

    fun find(): File {
        return File("${context.cacheDir.absolutePath}/draratix_omsdk/$fileName")
    }
}
