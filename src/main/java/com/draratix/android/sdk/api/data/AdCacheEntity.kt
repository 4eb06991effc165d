package com.draratix.android.sdk.api.data

import com.draratix.android.sdk.model.vast.VastAd
import java.io.Serializable

/**
 * What the preload cached for an ad: its VAST and the URL of its video.
 */
internal data class AdCacheEntity(
    val vastAd: VastAd?,
    val mediaAssetUrl: String?
) : Serializable
