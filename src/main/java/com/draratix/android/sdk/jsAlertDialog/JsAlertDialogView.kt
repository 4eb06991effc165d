/*
 * Shows an alert with a title, message and button labels; its presenter gets the callbacks.
 */
package com.draratix.android.sdk.jsAlertDialog

import android.content.Context

internal interface JsAlertDialogView {

    var presenter: AlertDialogPresenter

    fun show(context: Context, title: String?, message: String, buttonTexts: List<String>)

    fun dismiss()
}
