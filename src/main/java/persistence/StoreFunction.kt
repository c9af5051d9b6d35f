/*
 * A one-argument function that the event store applies to a cursor to read its result.
 */
package persistence

fun interface StoreFunction<T, U> {
    fun apply(p0: T): U
}
