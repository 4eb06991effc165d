/*
 * A bottom bar holding a right-aligned Close button, with the id R.id.draratix_video_controller.
 * When showCloseButton is false, the button is GONE and takes no space. VideoControllerLayout
 * creates full-width, wrap-height params aligned to the bottom of a parent RelativeLayout.
 */
package com.draratix.android.sdk.graphics

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.RelativeLayout
import com.draratix.android.R

/**
 * The bar over the bottom of the video, with its close button.
 */
internal class VideoControllerView(context: Context, showCloseButton: Boolean) : RelativeLayout(context) {

    /**
     * Property initializers run before the init block below, so the button exists when it is
     * added.
     */
    internal val closeButton = Button(context).apply {
        text = "Close"
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
    }

    init {
        id = R.id.draratix_video_controller
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_RIGHT)
        })
        setCloseButtonHidden(!showCloseButton)
    }

    fun setCloseButtonOnClickListener(listener: OnClickListener) {
        closeButton.setOnClickListener(listener)
    }

    fun setCloseButtonHidden(hidden: Boolean) {
        closeButton.visibility = if (hidden) GONE else VISIBLE
    }

    object VideoControllerLayout {
        fun createLayoutParams(context: Context) =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
    }
}
