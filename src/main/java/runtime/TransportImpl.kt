package runtime

import persistence.EventStore

/** A named transport of one [TransportContext]: each event sent is persisted in the event store. */
class TransportImpl(val context: TransportContext, val name: String, private val store: EventStore) {
    fun send(payload: ByteArray): Long = store.persist(context, name, payload)
}
