/*
 * Declares a class with no members; the Activity creates one and passes it to the controller.
 */
package com.draratix.android.sdk.analytics

internal class AdProgressTracking
