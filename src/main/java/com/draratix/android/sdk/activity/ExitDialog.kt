/*
 * Shows one non-cancelable alert, so neither Back nor a touch outside closes it; only its Close
 * button does. ExitClickAction marks the controller finished and closes the ad with UNKNOWN. The
 * object keeps the last dialog, and its dismiss listener clears that dialog so isShowing() turns
 * false.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.draratix.android.sdk.analytics.AnalyticsEvent

/**
 * Tells the user that the ad can't be shown; its button closes the ad.
 */
internal object ExitDialog {
    private var dialog: AlertDialog? = null

    fun show(activity: Activity, action: ExitClickAction) {
        dialog = AlertDialog.Builder(activity)
            .setMessage("This ad can't be shown.")
            .setCancelable(false)
            .setPositiveButton("Close", action)
            .setOnDismissListener { dialog = null }
            .show()
    }

    fun isShowing() = dialog?.isShowing == true
}

internal class ExitClickAction(private val controller: DraraTixBaseViewController) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        controller.isFinished = true
        controller.closeAd(AnalyticsEvent.UNKNOWN)
    }
}
