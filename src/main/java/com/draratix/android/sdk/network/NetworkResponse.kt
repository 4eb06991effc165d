/*
 * Result of a GET: Success carries the body text, and Failure is a single shared object.
 */
package com.draratix.android.sdk.network

sealed class NetworkResponse {

    val isSuccessful: Boolean
        get() = this is Success

    class Success(val body: String) : NetworkResponse()

    object Failure : NetworkResponse()
}
