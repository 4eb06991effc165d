package com.draratix.android.sdk.utility

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewTreeObserver

/**
 * Passes clicks on to its listener until the dialog's window is detached, then lets the
 * listener go so that the dialog can't keep it alive.
 */
internal class DialogClickListenerWrapper(
    private var listener: DialogInterface.OnClickListener?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        listener?.onClick(dialog, which)
    }

    fun clearOnDetach(dialog: Dialog?) {
        dialog?.window?.decorView?.viewTreeObserver?.addOnWindowAttachListener(
            object : ViewTreeObserver.OnWindowAttachListener {
                override fun onWindowAttached() = Unit

                override fun onWindowDetached() {
                    listener = null
                }
            }
        )
    }
}
