package metrics

/** Why events were dropped; [number] is what the store keeps. */
enum class DropReason(val number: Int) {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1);

    companion object {
        fun forNumber(number: Int) = values().firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}
