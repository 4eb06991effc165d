/*
 * Converts dp to pixels by screen density, adding 0.5 to round.
 */
package com.draratix.android.sdk.utility

import android.content.Context

internal object DpUtils {

    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
