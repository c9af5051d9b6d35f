/*
 * Produces an object on demand through create, which may return null.
 */
package supplier

interface ObjectSupplier {
    fun create(): Any?
}
