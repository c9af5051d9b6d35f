package logging

import android.util.Log

/** Logs exceptions caught by the library callbacks of the app's core. */
object CoreLogger {
    @JvmStatic
    fun logException(tag: String?, method: String?, e: Throwable?, detail: String?) {
        Log.w(tag ?: "CoreLogger", ErrorLogger.message(method, detail), e)
    }
}
