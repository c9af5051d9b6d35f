/*
 * Adapts a one-argument function into a lifecycle Observer that forwards each value to it.
 * Equality and hash follow the wrapped function, so two wrappers of the same function match each
 * other.
 */
package app.home

import androidx.lifecycle.Observer

class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?> {

    override fun onChanged(value: Any?) = function(value)

    override fun equals(other: Any?) =
        if (other !is FunctionObserver) {
            false
        } else function == other.function

    override fun hashCode() = function.hashCode()
}
