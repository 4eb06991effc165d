/*
 * Declares an internal class with no members, in the presentation package.
 */
package com.draratix.android.sdk.presentation

internal class AdStateTracker
