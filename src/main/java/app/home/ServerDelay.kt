/*
 * Holds a server's guid together with a mutable test delay in milliseconds.
 */
package app.home

data class ServerDelay(var guid: String, var testDelayMillis: Long)
