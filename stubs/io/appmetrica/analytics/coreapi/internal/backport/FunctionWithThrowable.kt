// Stand-in for AppMetrica's FunctionWithThrowable: a function that may throw.
package io.appmetrica.analytics.coreapi.internal.backport

interface FunctionWithThrowable<I, O> {
    @Throws(Throwable::class)
    fun apply(p0: I): O
}
