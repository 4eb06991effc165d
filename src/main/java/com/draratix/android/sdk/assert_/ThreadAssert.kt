/*
 * Its check throws IllegalStateException when the caller is not on the main looper's thread.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper

class ThreadAssert {

    fun runningOnMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Expected to run on the main thread" }
    }
}
