/*
 * Shows a non-cancelable platform alert whose buttons come from the given titles in order, and
 * forwards clicks and lifecycle events to the presenter. A click dismisses the dialog and then
 * reports the clicked title. The dismiss listener clears the stored dialog and notifies the
 * presenter, and onDialogShown is reported once the dialog is showing.
 */
package com.draratix.android.sdk.jsAlertDialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.draratix.android.sdk.utility.DialogClickListenerWrapper

internal class AndroidJsAlertDialogView: JsAlertDialogView {
    private var dialog: AlertDialog? = null
    /**
     * Must be assigned before show is called, or the first access throws.
     */
    override lateinit var presenter: AlertDialogPresenter

    override fun show(context: Context, title: String?, message: String, buttonTexts: List<String>) {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
        dialog = builder.setCancelable(false).create()
        val wrapperList = mutableListOf<DialogClickListenerWrapper>()

        // At most three buttons (positive, negative, neutral) are shown
        for (i in buttonTexts.indices) {
            if (i < 3) {
                val buttonTitle = buttonTexts[i]
                val listener = DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    presenter.onButtonClicked(buttonTitle)
                }

                val wrapped = DialogClickListenerWrapper(listener)
                wrapperList.add(wrapped)
                // Maps each index to the platform button constant: 0 gives -1 (positive), 1 gives
                // -2 (negative), 2 gives -3 (neutral).
                dialog!!.setButton(-i - 1, buttonTitle, wrapped)
            }
        }

        dialog!!.setOnDismissListener {
            dialog = null
            presenter.onDialogDismissed()
        }

        dialog!!.show()

        for(wrapper in wrapperList) {
            wrapper.clearOnDetach(dialog)
        }

        presenter.onDialogShown()
    }

    override fun dismiss() {
        dialog?.dismiss()
    }

}
