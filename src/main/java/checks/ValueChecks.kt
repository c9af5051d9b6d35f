package checks

/** Checks on values received from callbacks. */
object ValueChecks {
    /** Throws NullPointerException when [value] is null. */
    @JvmStatic
    fun verify(value: Any?) {
        if (value == null) throw NullPointerException("value is null")
    }
}
