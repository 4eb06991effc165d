/*
 * A white-on-blue "Learn more" label; creating one off the main thread throws from ThreadAssert.
 */
package com.draratix.android.sdk.graphics

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.draratix.android.sdk.assert_.ThreadAssert

internal class LearnMoreView(context: Context, threadAssert: ThreadAssert) : TextView(context) {

    init {
        threadAssert.runningOnMainThread()
        text = "Learn more"
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(25, 90, 200))
        // Padding values are raw pixels.
        setPadding(24, 12, 24, 12)
    }
}
