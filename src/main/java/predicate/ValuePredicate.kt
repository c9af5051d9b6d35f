/*
 * A test on any value that returns true when the value matches.
 */
package predicate

interface ValuePredicate {
    fun test(o: Any): Boolean
}
