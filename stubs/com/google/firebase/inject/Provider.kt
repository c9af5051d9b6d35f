// Stand-in for Firebase components' Provider (com.google.firebase.inject): gives the dependency.
package com.google.firebase.inject

fun interface Provider<T> {
    fun get(): T
}
