package metrics

/** Count of events of one log source dropped for one reason. */
class LogEventDropped(val reason: DropReason, val eventsDroppedCount: Long)

/** The client's health since the last metrics upload: dropped events per log source. */
class ClientMetrics(val windowStartMs: Long, val windowEndMs: Long, val logSourceMetrics: Map<String, List<LogEventDropped>>)
