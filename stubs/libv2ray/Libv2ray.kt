// Stands in for the proxy core (the native libv2ray library that the VPN service drives; no registry
// serves it). It reads the same JSON config, measures a server's delay by opening a TCP connection to
// the proxy outbound's address and port, and while running relays each connection accepted on the
// first inbound's port to that outbound, counting the bytes each way.
package libv2ray

import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object Libv2ray {
    private const val TIMEOUT_MS = 3000

    /** Delay in ms (at least 1) of a TCP connect to the config's proxy outbound, or -1 on failure. */
    fun measureOutboundDelay(config: String): Long {
        return try {
            val target = proxyOutbound(config) ?: return -1
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(target, TIMEOUT_MS)
                maxOf(1L, (System.nanoTime() - start + 999_999) / 1_000_000)
            }
        } catch (e: Exception) {
            -1
        }
    }

    fun newV2RayPoint(protector: (Socket) -> Boolean): V2RayPoint = V2RayPoint(protector)

    /** Address and port of the first outbound that is not freedom/blackhole/dns (vnext or servers). */
    internal fun proxyOutbound(config: String): InetSocketAddress? {
        val outbounds = JSONObject(config).optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(i)
            if (outbound.optString("protocol") in listOf("freedom", "blackhole", "dns")) continue
            val settings = outbound.optJSONObject("settings") ?: continue
            val list = settings.optJSONArray("vnext") ?: settings.optJSONArray("servers") ?: continue
            val server = list.optJSONObject(0) ?: continue
            return InetSocketAddress(server.getString("address"), server.getInt("port"))
        }
        return null
    }
}

class V2RayPoint internal constructor(private val protector: (Socket) -> Boolean) {
    var configureFileContent: String = ""
    @Volatile
    var isRunning = false
        private set
    private var listener: ServerSocket? = null
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()

    /** Starts the config: fails on a config without a proxy outbound or an inbound port in use. */
    fun runLoop() {
        val target = Libv2ray.proxyOutbound(configureFileContent)
            ?: throw IllegalArgumentException("config has no proxy outbound")
        val inbound = JSONObject(configureFileContent).optJSONArray("inbounds")?.optJSONObject(0)
        if (inbound != null && inbound.has("port")) {
            val address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"))
            val server = ServerSocket(inbound.getInt("port"), 50, address)
            listener = server
            Thread({ acceptLoop(server, target) }, "core-inbound").start()
        }
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
        listener?.close()
        listener = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
    }

    /** The inbound listener's port, or -1 when the config has no inbound. */
    fun inboundPort(): Int = listener?.localPort ?: -1

    /** Bytes counted for "uplink" or "downlink" since the last query; the count restarts at 0. */
    fun queryStats(tag: String, direct: String): Long =
        (if (direct == "uplink") uplink else downlink).getAndSet(0)

    fun measureDelay(): Long = Libv2ray.measureOutboundDelay(configureFileContent)

    private fun acceptLoop(server: ServerSocket, target: InetSocketAddress) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: Exception) { return }
            Thread({
                try {
                    val remote = Socket()
                    protector(remote)
                    remote.connect(target, 3000)
                    sockets.add(client); sockets.add(remote)
                    Thread { pump(remote.getInputStream(), client.getOutputStream(), downlink) }.start()
                    pump(client.getInputStream(), remote.getOutputStream(), uplink)
                } catch (e: Exception) {
                    runCatching { client.close() }
                }
            }, "core-relay").start()
        }
    }

    private fun pump(input: InputStream, output: OutputStream, counter: AtomicLong) {
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                output.write(buffer, 0, n)
                output.flush()
                counter.addAndGet(n.toLong())
            }
        } catch (e: Exception) {
        } finally {
            runCatching { input.close() }
            runCatching { output.close() }
        }
    }
}
