package handlers

import android.os.Handler
import android.os.Looper

object AsyncHandlerFactory {
    /** A handler whose messages are asynchronous (not held back by sync barriers); API 28+. */
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}
