package com.draratix.android.sdk.utility

import org.json.JSONObject

internal object JsonUtils {

    /**
     * The string under key, or null when the key is missing or null.
     */
    fun optString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key)
}
