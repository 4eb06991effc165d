/*
 * Enumerates presentation states; Presenting is the only value it defines.
 */
package com.draratix.android.sdk.presentation

internal enum class PresentationState {
    Presenting
}
