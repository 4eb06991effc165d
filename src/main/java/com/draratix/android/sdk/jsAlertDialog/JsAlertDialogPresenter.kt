/*
 * Turns a DialogPresentation into an alert shown by the view, and routes the view's callbacks.
 * Shown and dismissed events go to the ad dialog presenter, and a button click dispatches that
 * button's text through the web view presenter.
 */
package com.draratix.android.sdk.jsAlertDialog

import android.content.Context
import com.draratix.android.sdk.api.data.DialogPresentation

internal class JsAlertDialogPresenter(
    private val view: JsAlertDialogView,
    private val webViewPresenter: WebViewPresenter,
    private val adDialogPresenter: AdDialogPresenter
) : AlertDialogPresenter {

    /**
     * Maps each button name to its text. Insertion order is kept, so the first named button
     * becomes the view's first button, and a repeated name keeps the last text.
     */
    private val buttonTexts: MutableMap<String, String> = mutableMapOf()

    init {
        view.presenter = this
    }

    override fun showDialog(context: Context, presentDialog: DialogPresentation) {
        if (presentDialog.message != null && !presentDialog.buttons.isNullOrEmpty()) {
            buttonTexts.clear()
            for(button in presentDialog.buttons!!) {
                if (button.name != null) {
                    buttonTexts[button.name] = button.text
                }
            }

            view.show(context, presentDialog.title, presentDialog.message, buttonTexts.keys.toList())
        }
    }

    override fun onButtonClicked(name: String) {
        val result = buttonTexts[name]

        // Null or empty text means the click only closes the dialog.
        if (!result.isNullOrEmpty()) {
            webViewPresenter.dispatchCall(result)
        }
    }

    override fun dismissDialog() {
        view.dismiss()
    }

    override fun onDialogShown() {
        adDialogPresenter.onAdDialogShown()
    }

    override fun onDialogDismissed() {
        adDialogPresenter.onAdDialogDismissed()
    }
}
