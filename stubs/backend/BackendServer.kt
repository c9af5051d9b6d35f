// Stands in for the app's backend server: a JDK HTTP server on this machine (127.0.0.1) that serves
// every endpoint of api.ApiService from the JSON data files in stubs/backend/data and records the
// registrations and tokens the app sends, with their headers. Start it with start() (port 0 = any
// free port) or with main(), which prints the base URL to hand to the app as the system property
// "backend.url" and serves until the process is stopped.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class BackendServer(private val dataDir: File = File(System.getProperty("backend.data", "stubs/backend/data"))) {
    /** One request the app sent: its path, its headers (names in lower case) and its JSON body. */
    class Record(val path: String, val headers: Map<String, String>, val body: JsonObject)

    /** Device registrations (devices, devices/unique) and advertise info, in the order received. */
    val records = CopyOnWriteArrayList<Record>()

    /** Tokens handed out by api/v1/token, by device id. */
    val issuedTokens = ConcurrentHashMap<String, String>()

    private var server: HttpServer? = null
    private lateinit var baseUrl: String

    /** Starts listening on 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:41234/. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/v1/") { handleApi(it) }
        http.createContext("/flags/") { reply(it, 200, flag(), "image/png") }
        // Started from a daemon thread, the server's dispatcher thread is a daemon too: a test that
        // forgets stop() does not keep its JVM alive.
        Thread { http.start() }.apply { isDaemon = true; start(); join() }
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handleApi(exchange: HttpExchange) {
        try {
            val request = exchange.requestHeaders
            val headers = request.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val deviceId = request.getFirst("uniqueDeviceID")
            // The app's AuthHeaderInterceptor signs every call; anything else is refused.
            if (deviceId.isNullOrEmpty() || request.getFirst("Authorization").isNullOrEmpty()) {
                return replyJson(exchange, 401, status(401, "missing app headers"))
            }
            when (exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/v1/")) {
                "GET config" -> replyJson(exchange, 200, data("config.json"))
                "GET locations" -> replyJson(exchange, 200, data("locations.json"))
                "GET operators" -> replyJson(exchange, 200, status(200, null).apply {
                    addProperty("data", JsonParser.parseString(data("operators.json")).toString())
                }.toString())
                "GET token" -> replyJson(exchange, 200, status(200, null).apply {
                    addProperty("data", issuedTokens.getOrPut(deviceId) { UUID.randomUUID().toString() })
                }.toString())
                "POST devices", "POST devices/unique" -> {
                    val body = body(exchange)
                    val path = exchange.requestURI.path
                    if (body.get("uniqueDeviceId")?.isJsonNull != false ||
                        (path.endsWith("devices") && body.get("fcmToken")?.isJsonNull != false)
                    ) {
                        return replyJson(exchange, 400, status(400, "device id and token required"))
                    }
                    records.add(Record(path, headers, body))
                    replyJson(exchange, 200, status(200, "registered").toString())
                }
                "POST advertise" -> {
                    records.add(Record(exchange.requestURI.path, headers, body(exchange)))
                    replyJson(exchange, 200, data("advertise.json"))
                }
                else -> replyJson(exchange, 404, status(404, "no such endpoint"))
            }
        } catch (e: Exception) {
            replyJson(exchange, 500, status(500, e.toString()))
        }
    }

    /** A data file, with {base} replaced by this server's URL. */
    private fun data(name: String) = File(dataDir, name).readText().replace("{base}", baseUrl)

    private fun body(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject

    private fun status(code: Int, message: String?) =
        JsonObject().apply { addProperty("statusCode", code); addProperty("message", message) }

    private fun replyJson(exchange: HttpExchange, code: Int, json: Any) =
        reply(exchange, code, json.toString().toByteArray(), "application/json; charset=utf-8")

    private fun reply(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A small flag image for every location. */
    private fun flag(): ByteArray {
        val image = BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(0x3F51B5)
        graphics.fillRect(0, 0, 24, 16)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println(BackendServer().start(args.firstOrNull()?.toInt() ?: 0))
            Thread.sleep(Long.MAX_VALUE) // serves until the process is stopped
        }
    }
}
