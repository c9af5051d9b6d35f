/*
 * A query that a TimeAccessor runs by passing itself in; the answer may be null.
 */
package time

interface TimeQuery {
    fun queryFrom(op: TimeAccessor): Any?
}
