package com.draratix.android.sdk.jsAlertDialog

/**
 * Is told when a dialog shows over the ad and when it is gone.
 */
internal interface AdDialogPresenter {

    fun onAdDialogShown()

    fun onAdDialogDismissed()
}
