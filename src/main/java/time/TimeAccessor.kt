package time

/** Something that answers time queries; it passes itself to the query. */
interface TimeAccessor {
    fun query(q: TimeQuery): Any?
}
