// Stand-in for Quack's QuackContext (not served; Android-native): it hands the work on to Rhino.
// Script errors are thrown as Rhino's exceptions; a closed context throws IllegalStateException.
package com.koushikdutta.quack

import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * Runs scripts in Rhino in interpreted mode over one shared scope, which globalObject.set writes
 * into; close only sets a flag, so later evaluate calls throw.
 */
class QuackContext private constructor() {
    private val scope: Scriptable = enter { it.initStandardObjects() }
    private var closed = false

    val globalObject = JavaScriptObject()

    fun evaluate(script: String): Any? = enter { context ->
        check(!closed) { "The QuackContext is closed" }
        when (val result = context.evaluateString(scope, script, "script", 1, null)) {
            is Undefined -> null
            is CharSequence -> result.toString()
            else -> Context.jsToJava(result, Any::class.java)
        }
    }

    fun close() {
        closed = true
    }

    inner class JavaScriptObject {
        fun set(key: String, value: Any?) {
            enter { ScriptableObject.putProperty(scope, key, Context.javaToJS(value, scope)) }
        }
    }

    companion object {
        fun create() = QuackContext()

        private fun <T> enter(block: (Context) -> T): T {
            val context = Context.enter()
            try {
                context.optimizationLevel = -1
                return block(context)
            } finally {
                Context.exit()
            }
        }
    }
}
