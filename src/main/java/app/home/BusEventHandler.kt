package app.home

import io.reactivex.rxjava3.functions.Consumer
import logging.ErrorLogger

/**
 * Hands each bus event of subscription [kind] to [handler] on the main screen. A failing handler is
 * logged, so the subscription stays alive for the next event.
 */
class BusEventHandler(private val kind: Int, private val handler: (Any?) -> Unit) : Consumer<Any> {
    override fun accept(value: Any) {
        try {
            handler(value)
        } catch (e: Exception) {
            ErrorLogger.logError("BusEventHandler", "accept", e, "subscription $kind")
        }
    }
}
