package scheduling

import persistence.MetricsStore

/** The metrics upload step; once the metrics are sent, their store is reset. */
class MetricsUploadTask(val eventStore: MetricsStore)
