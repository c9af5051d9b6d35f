package functions

/** Receives each value of a stream. */
interface ValueConsumer<T> {
    fun accept(t: T)
}

/** Tells whether a value of a stream passes. */
interface ValuePredicate<T> {
    fun test(t: T): Boolean
}
