/*
 * Creates a new object of whatever type the implementation chooses.
 */
package factory

interface InstanceFactory {
    fun construct(): Any
}
