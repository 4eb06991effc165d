/*
 * Declares a class with no members, used as the element type of full-screen event flows.
 */
package com.draratix.android.sdk.fullscreen

internal class FullScreenEvent
