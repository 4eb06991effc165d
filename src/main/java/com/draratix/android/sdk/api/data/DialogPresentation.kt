package com.draratix.android.sdk.api.data

import com.draratix.android.sdk.utility.JsonUtils
import org.json.JSONObject

/**
 * A native alert that the ad page asks for. Each button has a label (name) and the
 * script that a click on it runs in the page (text).
 */
internal data class DialogPresentation(
    val title: String?,
    val message: String?,
    val buttons: List<Button>?
) {
    data class Button(val name: String?, val text: String)

    companion object {
        fun fromJson(json: String): DialogPresentation {
            val dialog = JSONObject(json)
            val buttons = dialog.optJSONArray("buttons")?.let { array ->
                List(array.length()) { i ->
                    val button = array.getJSONObject(i)
                    Button(JsonUtils.optString(button, "name"), button.optString("text"))
                }
            }
            return DialogPresentation(JsonUtils.optString(dialog, "title"), JsonUtils.optString(dialog, "message"), buttons)
        }
    }
}
