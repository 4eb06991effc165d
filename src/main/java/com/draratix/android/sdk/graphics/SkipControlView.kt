/*
 * A "Skip" label that starts disabled and gray. updateProgress enables it once the playback
 * position reaches minimumOffsetMS and notifies the listener at that moment. Its setEnabled
 * override keeps the background in step: gray while disabled, black once enabled.
 */
package com.draratix.android.sdk.graphics

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.draratix.android.sdk.assert_.ThreadAssert

/**
 * The skip control: disabled until the video has played for the minimum offset.
 */
internal class SkipControlView(
    context: Context,
    private val minimumOffsetMS: Int,
    private val threadAssert: ThreadAssert
) : TextView(context) {

    interface SkipControllerListener {
        fun onSkipAvailable()
    }

    private var listener: SkipControllerListener? = null

    init {
        threadAssert.runningOnMainThread()
        text = "Skip"
        setTextColor(Color.WHITE)
        setPadding(24, 12, 24, 12)
        setEnabled(false)
    }

    /**
     * The init block also goes through this override, which is how the initial gray background is
     * set.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setBackgroundColor(if (enabled) Color.BLACK else Color.GRAY)
    }

    fun setSkipControllerListener(listener: SkipControllerListener) {
        this.listener = listener
    }

    fun updateProgress(positionMs: Int) {
        threadAssert.runningOnMainThread()
        // Fires once: after enabling, isEnabled blocks later calls. Example with 5000: 4750 does
        // nothing, 5000 enables. A listener set after that point is never called.
        if (!isEnabled && positionMs >= minimumOffsetMS) {
            isEnabled = true
            listener?.onSkipAvailable()
        }
    }
}
