package logging

import android.util.Log

/**
 * Logs a caught exception with the class tag, the method it was caught in and an optional detail.
 */
object ErrorLogger {
    @JvmStatic
    fun log(tag: String?, method: String?, e: Throwable?, detail: String?) {
        Log.e(tag ?: "ErrorLogger", message(method, detail), e)
    }

    @JvmStatic
    fun logError(tag: String?, method: String?, e: Throwable?, detail: String?) = log(tag, method, e, detail)

    @JvmStatic
    fun logException(tag: String?, method: String?, e: Throwable?, detail: String?) = log(tag, method, e, detail)

    internal fun message(method: String?, detail: String?): String =
        if (detail.isNullOrEmpty()) "$method failed" else "$method failed: $detail"
}
