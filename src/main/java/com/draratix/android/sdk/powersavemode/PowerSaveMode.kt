/*
 * Declares an internal class with no members or constructor parameters.
 */
package com.draratix.android.sdk.powersavemode

internal class PowerSaveMode
