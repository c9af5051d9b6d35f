package synchronization

/** Work that runs as one unit against the event store. */
interface CriticalSection<T> {
    fun execute(): T
}
