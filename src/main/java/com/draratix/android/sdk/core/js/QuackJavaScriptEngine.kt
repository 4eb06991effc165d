/*
 * Runs JavaScript source in one Quack context created with the engine, logging each script and
 * turning evaluation exceptions into calls on the registered error listeners. `evaluate` runs on
 * the calling thread, while the suspend methods first switch to the injected dispatcher. If
 * context creation failed, the evaluate methods return null and `loadSharedCode` returns false, in
 * both cases without notifying listeners. `exposeObject` puts a Kotlin object on the script's
 * global object under the given name.
 */
package com.draratix.android.sdk.core.js

import com.draratix.android.sdk.analytics.AnalyticsTracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.koushikdutta.quack.QuackContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A [JavaScriptEngine] backed by a Quack context. Script errors are logged and
 * reported to the registered error listeners.
 */
internal class QuackJavaScriptEngine(
    private val dispatcher: CoroutineDispatcher
) : JavaScriptEngine {
    /**
     * Catches Error rather than Exception, so a failure while creating the native context leaves
     * this null instead of failing construction.
     */
    private val context = try {
        QuackContext.create()
    } catch (e: Error) {
        DraraTixLog.e("Error creating context: $e")
        null
    }

    /**
     * Listeners are notified in insertion order; adding the same listener twice makes it fire
     * twice per error, and one removal drops only one occurrence.
     */
    private val listeners = mutableListOf<JavaScriptErrorListener>()
    private var analyticsTracker: AnalyticsTracker? = null

    override fun addErrorListener(listener: JavaScriptErrorListener) {
        listeners += listener
    }

    override fun removeErrorListener(listener: JavaScriptErrorListener) {
        listeners -= listener
    }

    /**
     * The script's result is discarded and the function returns Unit; callers that need the value
     * use evaluateSuspend.
     */
    override suspend fun executeSuspend(source: String) = withContext(dispatcher) {
        DraraTixLog.d("Evaluating $source")

        try {
            context?.evaluate(source)
        } catch (e: Exception) {
            DraraTixLog.e("Exception  $e")

            // Listeners receive the localized message, or the full stack trace text when the
            // exception has no message.
            listeners.forEach { it.onJavaScriptError(e.localizedMessage ?: e.stackTraceToString()) }
        }

        Unit
    }

    override fun evaluate(js: String): Any? {
        DraraTixLog.d("Evaluating script $js")

        return try {
            context?.evaluate(js)
        } catch (e: Exception) {
            DraraTixLog.e("Evaluate $js failed with exception $e", e)

            listeners.forEach {
                it.onJavaScriptError(e.localizedMessage ?: e.stackTraceToString())
            }

            null
        }
    }

    override suspend fun evaluateSuspend(js: String): Any? {
        return withContext(dispatcher) {
            DraraTixLog.d("Evaluating $js")

            try {
                context?.evaluate(js)
            } catch (e: Exception) {
                DraraTixLog.e("Evaluate $js failed with exception $e", e)

                listeners.forEach {
                    it.onJavaScriptError(e.localizedMessage ?: e.stackTraceToString())
                }

                null
            }
        }
    }

    override suspend fun loadSharedCode(js: String) = withContext(dispatcher) {
        // Copied to a local so the null check smart-casts for the calls below.
        val context = context

        if (context == null) {
            DraraTixLog.e("There was an error creating the JS Interpreter")
            return@withContext false
        }

        try {
            context.evaluate(js)
            true
        } catch (e: Exception) {
            DraraTixLog.e("Error loading shared code")
            listeners.forEach { it.onJavaScriptError(e.localizedMessage ?: e.stackTraceToString()) }
            false
        }
    }

    override fun isDebuggable(): Boolean {
       return false
    }

    fun setAnalyticsTracker(tracker: AnalyticsTracker?) {
       analyticsTracker = tracker
    }

    override fun close() {
        context?.close()
    }

    override fun exposeObject(obj: Any, name: String) {
       context?.globalObject?.set(name, obj)
    }
}
