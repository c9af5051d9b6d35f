/*
 * Equality and hashing compare extras by content rather than by array identity, so two contexts
 * built with equal bytes match as keys, which JobInfoScheduler's Objects.hash job id depends on.
 */
package runtime

import encoding.Priority

/** Where events go: a backend, at a priority, with optional backend extras. */
class TransportContext(val backendName: String, val priority: Priority, val extras: ByteArray?) {
    override fun equals(other: Any?) = other is TransportContext && backendName == other.backendName &&
        priority == other.priority && extras.contentEquals(other.extras)

    override fun hashCode() = (backendName.hashCode() * 31 + priority.hashCode()) * 31 + extras.contentHashCode()

    class Builder {
        private var name: String? = null
        var priority = Priority.DEFAULT
        var extras: ByteArray? = null

        fun setBackendName(backendName: String): Builder {
            name = backendName
            return this
        }

        // Throws NullPointerException when setBackendName was never called; priority defaults to
        // DEFAULT and extras to null.
        fun build() = TransportContext(name!!, priority, extras)
    }

    companion object {
        fun builder() = Builder()
    }
}
