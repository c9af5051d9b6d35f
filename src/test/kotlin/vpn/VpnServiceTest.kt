/*
 * Exercises V2RayVpnService, ConnectionTimerService and V2RayTestService directly. Loopback echo
 * sockets act as the remote servers, and a proxied IVpnManager answers the request for a VPN
 * interface. setUp registers one receiver that appends every reply, timer tick and speed broadcast
 * to replies, and waitFor polls that list for a key. A test saves and selects a server config
 * pointing at a local port, starts the service through startVpn, and talks to it with
 * AppUtils.sendToVpnService.
 */
package vpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.IVpnManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.selrabex.jimbo2023.app.utils.AppUtils
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.services.ConnectionTimerService
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayTestService
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import prefs.AppPreferences
import storage.AppDataStore
import java.io.File
import java.io.Serializable
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/** Delay measure, timer ticks, speed broadcast, server tests: the VPN side on the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val replies = mutableListOf<Intent>()
    private val servers = mutableListOf<ServerSocket>()

    @Before
    fun setUp() {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { replies.add(intent) }
        }, IntentFilter(V2RayVpnService.ACTION_ACTIVITY).apply {
            addAction(ConnectionTimerService.TIMER_UPDATED)
            addAction("livevpnPublishDownloadUploadSpeedIntentFilter")
        }, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() = servers.forEach { it.close() }

    /**
     * Port 0 takes any free loopback port, with a backlog of 50. The accept loop ends when accept
     * throws after close. Each connection gets its own thread that copies input back to output
     * until the peer closes.
     */
    private fun echoServer(): ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
        servers.add(server)
        Thread {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                Thread { runCatching { s.getInputStream().copyTo(s.getOutputStream()) } }.start()
            }
        }.start()
    }

    /**
     * Binds a port and releases it again, leaving one that nothing listens on; tests use it as a
     * dead server and as an inbound port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun saveServer(outPort: Int, inPort: Int? = null): String {
        val inbound = inPort?.let { """{"port":$it}""" } ?: ""
        val guid = AppDataStore.saveServer(ProfileItem.create(EConfigType.CUSTOM))
        AppDataStore.saveServerConfig(guid, """{"inbounds":[$inbound],"outbounds":[{"protocol":"freedom"},
            {"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$outPort}]}}]}""")
        AppDataStore.setSelectedServer(guid)
        return guid
    }

    /** The system grants the VPN interface (a file stands in for the tun device) or refuses it (null). */
    private fun grantVpn(granted: Boolean = true) {
        val tun = File.createTempFile("tun", null)
        // Every interface method lands in this handler. establishVpn gets the temp file opened
        // read-write, or null when refused; other methods returning boolean get false, and the
        // rest get null.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVpnManager::class.java)) { _, m, _ ->
            when {
                m.name == "establishVpn" -> if (granted) ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE) else null
                else -> if (m.returnType == java.lang.Boolean.TYPE) false else null
            }
        } as IVpnManager
        // Registered under the VPN management service name, so the service's request for a VPN
        // interface reaches this proxy.
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager::class.java, manager)
    }

    private fun startVpn() = Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).run {
        // Robolectric only records startService calls. The intent that startV2Ray sends is
        // therefore taken from the shadow application and used to build the service, which then
        // gets create and onStartCommand with flags 0 and start id 1.
        V2RayServiceManager.startV2Ray(app, false)
        nextStartedService
    }).create().startCommand(0, 1)

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(key: Int): Intent {
        repeat(100) {
            idle()
            // Removing the matched intent lets a later waitFor for the same key find a newer
            // reply. 100 tries of 50 ms give about 5 s before the AssertionError.
            replies.firstOrNull { it.getIntExtra("key", 0) == key }?.let { replies.remove(it); return it }
            Thread.sleep(50)
        }
        throw AssertionError("no reply $key")
    }

    @Test
    fun measuresDelayOfLocalServerAndMinusOneOnceClosed() {
        grantVpn()
        val server = echoServer()
        saveServer(server.localPort)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = startVpn()
        waitFor(31)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "livevpnStartV2rayServiceAndShowNotificationIntentFilter" })
        AppUtils.sendToVpnService(app, 1)
        waitFor(11)

        AppUtils.sendToVpnService(app, 6)
        // The 61 reply carries the delay as text, and it must parse to a number from 1 to 7999.
        val delay = waitFor(61).getStringExtra("content")!!.toLong()
        assertTrue("delay $delay", delay in 1..7999)
        assertEquals(main.getString(R.string.message_on_ping, delay), ShadowToast.getTextOfLatestToast())
        server.close()
        var tries = 0 // the port listens until the accept thread has left accept()
        // Waits until a fresh connection to the closed port is refused, for up to 500 tries of 10
        // ms, so the next measurement cannot reach the old listener.
        while (runCatching { Socket(InetAddress.getLoopbackAddress(), server.localPort).close() }.isSuccess && tries++ < 500) Thread.sleep(10)
        AppUtils.sendToVpnService(app, 6)
        assertEquals("-1", waitFor(61).getStringExtra("content"))

        AppUtils.sendToVpnService(app, 4)
        waitFor(41)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun refusedVpnInterfaceFailsTheStart() {
        grantVpn(false)
        saveServer(echoServer().localPort)
        val service = startVpn()
        // With establishVpn returning null, the service must reply 32, stop itself and never send
        // the notification broadcast.
        waitFor(32)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(shadowOf(app).broadcastIntents.any { it.action == "livevpnStartV2rayServiceAndShowNotificationIntentFilter" })
    }

    @Test
    fun speedBroadcastCountsRelayedTraffic() {
        grantVpn()
        val echo = echoServer()
        val inPort = freePort()
        saveServer(echo.localPort, inPort)
        startVpn()
        waitFor(31)
        // Traffic enters through the config's inbound port. 3072 bytes go out, and each read must
        // return a positive count until the same 3072 have come back.
        Socket("127.0.0.1", inPort).use { s ->
            s.soTimeout = 5000
            s.getOutputStream().write(ByteArray(3072))
            val input = s.getInputStream()
            var read = 0
            while (read < 3072) read += input.read(ByteArray(4096)).also { assertTrue(it > 0) }
        }
        Thread.sleep(200)
        // The short sleep gives other threads time, and then one second of looper time passes
        // before the last speed broadcast is read.
        idle(1000)
        val speed = replies.last { it.action == "livevpnPublishDownloadUploadSpeedIntentFilter" }
        // 3072 bytes / 1024 = 3.0 KB, the figure both the upload and the download extra must show.
        assertEquals("↑ 3.0 KB/s", speed.getStringExtra("uploadSpeedText"))
        assertEquals("↓ 3.0 KB/s", speed.getStringExtra("downloadSpeedText"))
    }

    @Test
    fun connectionLimitForcesDisconnectOnlyAfterTheUiConfirms() {
        grantVpn()
        saveServer(echoServer().localPort)
        // After 1.5 s of looper time the service must still be running; it stops itself only after
        // key 9993 is sent and the 9994 reply arrives.
        AppPreferences.USER_CONNECTION_LIMIT_INCREASED.setInt(60)
        AppPreferences.CONNECTION_TIMER.setInt(60)
        val service = startVpn()
        waitFor(31)
        idle(1500)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        AppUtils.sendToVpnService(app, 9993)
        idle(1000)
        waitFor(9994)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun timerServiceTicksEachSecondFromTheGivenTime() {
        // Starts the timer at 5 with start id 1; the loop below waits up to 50 tries of 100 ms for
        // two ticks.
        val timer = Robolectric.buildService(ConnectionTimerService::class.java, Intent()
            .putExtra(ConnectionTimerService.TIME_EXTRA, 5)).create().startCommand(0, 1)
        var waited = 0
        while (replies.count { it.action == ConnectionTimerService.TIMER_UPDATED } < 2 && waited++ < 50) { Thread.sleep(100); idle() }
        // A second start command on the same service restarts the count at 100. waited carries
        // over from the first loop, so both loops share at most 80 tries.
        timer.withIntent(Intent().putExtra(ConnectionTimerService.TIME_EXTRA, 100)).startCommand(0, 2) // started again
        while (replies.count { it.getIntExtra(ConnectionTimerService.TIME_EXTRA, 0) > 100 } < 2 && waited++ < 80) { Thread.sleep(100); idle() }
        timer.destroy()
        val ticks = replies.filter { it.action == ConnectionTimerService.TIMER_UPDATED }.map { it.getIntExtra("vpn.livevpn.vpnable.gem.timeExtra", 0) }
        assertEquals(listOf(6, 7), ticks.take(2))
        // Everything from 100 on must be exactly 101 and 102, with no values from the first count
        // mixed in after the restart. The last tick must also match what CONNECTION_TIMER holds.
        assertEquals(listOf(101, 102), ticks.dropWhile { it < 100 }) // one task counts, not two
        assertEquals(ticks.last(), AppPreferences.CONNECTION_TIMER.getInt())
    }

    @Test
    fun testServiceReportsEachGuidAndCancelDropsPendingTests() {
        val open = saveServer(echoServer().localPort)
        val closed = saveServer(freePort())
        val tests = Robolectric.buildService(V2RayTestService::class.java).create().get()
        // onStartCommand is called directly, and the cast to Serializable picks the putExtra
        // overload that stores the guid as a serializable extra.
        fun send(key: Int, content: String) = tests.onStartCommand(Intent().setComponent(
            ComponentName(app, V2RayTestService::class.java)).putExtra("key", key).putExtra("content", content as Serializable), 0, 1)
        send(7, open)
        send(7, closed)
        // Each 71 reply carries a Pair of guid and delay; mapping both replies by guid makes the
        // check independent of their order.
        val results = listOf(waitFor(71), waitFor(71)).associate {
            (it.getSerializableExtra("content") as Pair<*, *>).let { p -> p.first to p.second as Long }
        }
        assertTrue(results[open]!! > 0)
        assertEquals(-1L, results[closed])

        send(7, open)
        // Key 72, sent right after a new test, must drop that test before it reports, so no 71
        // reply may arrive within the following 300 ms and looper pass.
        send(72, "")
        Thread.sleep(300)
        idle()
        assertTrue(replies.none { it.getIntExtra("key", 0) == 71 })
    }
}
