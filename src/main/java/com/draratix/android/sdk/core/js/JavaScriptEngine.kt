/*
 * Contract for a JavaScript runtime: blocking and suspending evaluation, loading shared code with
 * a success flag, error listeners, exposing objects to scripts, and closing.
 */
package com.draratix.android.sdk.core.js

internal interface JavaScriptEngine {

    fun addErrorListener(listener: JavaScriptErrorListener)

    fun removeErrorListener(listener: JavaScriptErrorListener)

    suspend fun executeSuspend(source: String)

    fun evaluate(js: String): Any?

    suspend fun evaluateSuspend(js: String): Any?

    suspend fun loadSharedCode(js: String): Boolean

    fun isDebuggable(): Boolean

    fun close()

    fun exposeObject(obj: Any, name: String)
}
