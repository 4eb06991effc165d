package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.api.data.AdCacheEntity
import java.io.File

/**
 * The preloaded ads, by ad id, and their video files in the app's cache.
 */
internal class AssetCacheController(
    private val context: Context,
    private val entities: MutableMap<String, AdCacheEntity>
) {

    fun getAssetCacheEntity(adId: String): AdCacheEntity = entities.getValue(adId)

    fun getCachedVideoPath(mediaAssetUrl: String, context: Context): String? =
        videoFile(mediaAssetUrl, context).takeIf { it.exists() }?.absolutePath

    fun deleteAsset(mediaAssetUrl: String) {
        videoFile(mediaAssetUrl, context).delete()
    }

    /**
     * Forgets the ads of the asset, so that it has to be preloaded again.
     */
    fun resetAsset(mediaAssetUrl: String) {
        entities.values.removeAll { it.mediaAssetUrl == mediaAssetUrl }
    }

    companion object {
        /**
         * Where the preload leaves the video of a media asset.
         */
        fun videoFile(mediaAssetUrl: String, context: Context) =
            File(context.cacheDir, "draratix_video/" + mediaAssetUrl.substringAfterLast('/'))
    }
}
