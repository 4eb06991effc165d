/*
 * Writes debug and error messages, optionally with a throwable, to Android's log under one fixed
 * tag.
 */
package com.draratix.android.sdk.utility

import android.util.Log

internal object DraraTixLog {
    private const val TAG = "DraraTix"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
