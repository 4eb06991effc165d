/*
 * Contract for a page-requested alert: show it, handle a button by name, dismiss it, and hear when
 * it shows or goes away.
 */
package com.draratix.android.sdk.jsAlertDialog

import android.content.Context
import com.draratix.android.sdk.api.data.DialogPresentation

internal interface AlertDialogPresenter {

    fun showDialog(context: Context, presentDialog: DialogPresentation)

    fun onButtonClicked(name: String)

    fun dismissDialog()

    fun onDialogShown()

    fun onDialogDismissed()
}
