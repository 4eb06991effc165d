/*
 * Serializable ad identity carried in the launch Intent; baseUrl addresses the catalog frame.
 */
package com.draratix.android.sdk.api.data

import java.io.Serializable

internal data class AdData(
    val id: String,
    val viewingId: String?,
    val baseUrl: String
) : Serializable
