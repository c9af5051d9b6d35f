package support

import metrics.ClientMetrics
import metrics.LogEventDropped

/** Collects the per-source dropped counts of a metrics read and builds the [ClientMetrics]. */
class MetricsAccumulator(initialCapacity: Int) {
    private val sources = LinkedHashMap<String, List<LogEventDropped>>(initialCapacity)

    fun addSource(logSource: String, dropped: List<LogEventDropped>) {
        sources[logSource] = dropped
    }

    fun build(windowStartMs: Long, windowEndMs: Long) = ClientMetrics(windowStartMs, windowEndMs, sources)
}
