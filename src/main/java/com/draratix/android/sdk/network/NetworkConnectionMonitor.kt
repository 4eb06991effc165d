/*
 * Declares a class with no members; the Activity creates one for the controller.
 */
package com.draratix.android.sdk.network

internal class NetworkConnectionMonitor
