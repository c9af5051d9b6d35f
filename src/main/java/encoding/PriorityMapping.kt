package encoding

/** How urgently a transport's events are uploaded. */
enum class Priority { DEFAULT, VERY_LOW, HIGHEST }

/** The stored int of each [Priority] (its ordinal). */
object PriorityMapping {
    fun fromValue(value: Int): Priority = Priority.values()[value]

    fun toValue(priority: Priority): Int = priority.ordinal
}
