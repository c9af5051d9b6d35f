package persistence

/** A store that keeps the client metrics (dropped-event counts and the last upload time). */
interface MetricsStore
