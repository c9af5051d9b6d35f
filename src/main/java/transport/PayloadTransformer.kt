package transport

/** Turns a value into what a transport sends (e.g. an event into its encoded bytes). */
interface PayloadTransformer<T, U> {
    fun apply(p0: T): U
}
