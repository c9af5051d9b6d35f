// Stand-in for Firebase components' Deferred (com.google.firebase.inject): a dependency that becomes
// available later and is handed to its handler through a Provider.
package com.google.firebase.inject

interface Deferred<T> {
    fun interface DeferredHandler<T> {
        fun handle(provider: Provider<T>)
    }
}
