package queries

import android.database.Cursor
import metrics.DropReason
import metrics.LogEventDropped
import persistence.EventStore
import persistence.StoreFunction
import support.MetricsAccumulator

/**
 * Cursor reader of the event store. Kind 4 (the only one the app runs) reads rows of
 * (log_source, reason, events_dropped_count), groups them per source in [map] and returns the
 * client metrics of the window since the last upload.
 */
class StoreQueryFunction(
    private val store: EventStore,
    private val kind: Int,
    private val map: HashMap<Any?, Any?>,
    private val accumulator: MetricsAccumulator
) : StoreFunction<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun apply(p0: Any?): Any? {
        val cursor = p0 as Cursor
        while (cursor.moveToNext()) {
            val dropped = LogEventDropped(DropReason.forNumber(cursor.getInt(1)), cursor.getLong(2))
            (map.getOrPut(cursor.getString(0)) { ArrayList<LogEventDropped>() } as ArrayList<LogEventDropped>).add(dropped)
        }
        for ((source, list) in map) accumulator.addSource(source as String, list as List<LogEventDropped>)
        return accumulator.build(store.lastMetricsUploadMs(), store.clock.getTime())
    }
}
