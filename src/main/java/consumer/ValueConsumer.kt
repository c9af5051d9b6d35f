/*
 * A callback that accepts one value of any type.
 */
package consumer

interface ValueConsumer {
    fun accept(o: Any)
}
