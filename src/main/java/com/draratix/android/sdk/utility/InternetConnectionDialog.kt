/*
 * Declares an internal class with no members, in the utility package.
 */
package com.draratix.android.sdk.utility

internal class InternetConnectionDialog
