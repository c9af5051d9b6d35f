/*
 * Starts the proxy core with a stored server config, opens a VPN interface that routes all IPv4
 * traffic through it, and reports to the app by broadcasts kept inside its package. onStartCommand
 * calls startCore. On success it registers msgReceiver and starts ticker; on failure it replies 32
 * and shuts down through stopV2Ray. msgReceiver and ticker share enforceLimit and limitSeconds:
 * key 9993 turns the limit on, and ticker stops the service once CONNECTION_TIMER reaches it.
 * stopCore is the common teardown; stopV2Ray adds unregistering the receiver and stopping the
 * service.
 */
package com.selrabex.jimbo2023.app.v2ray.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import prefs.AppPreferences
import storage.AppDataStore
import java.net.InetAddress
import java.util.Locale

/**
 * The VPN: runs the selected server's config in the proxy core, holds the VPN interface, answers the
 * app's messages (ACTION_SERVICE, key/content) on ACTION_ACTIVITY, publishes the traffic speed each
 * second and, once the UI shows a user connection (9993), stops at the connection limit (9994).
 */
class V2RayVpnService : VpnService() {
    companion object {
        const val EXTRA_GUID = "guid"
        /**
         * msgReceiver listens on ACTION_SERVICE and reply sends on ACTION_ACTIVITY, so the two
         * actions carry the two directions of the same key/content protocol.
         */
        const val ACTION_SERVICE = "vpn.livevpn.vpnable.gem.action.service"
        const val ACTION_ACTIVITY = "vpn.livevpn.vpnable.gem.action.activity"
        private const val CHANNEL = "vpn_service"
        private const val TAG = "V2RayVpnService"

        /** Sends key/content to the app's receivers of ACTION_ACTIVITY. */
        fun reply(context: Context, key: Int, content: String) {
            // setPackage limits delivery to this app's own receivers.
            context.sendBroadcast(
                Intent(ACTION_ACTIVITY).setPackage(context.packageName)
                    .putExtra("key", key).putExtra("content", content)
            )
        }

        /** "1.5 KB/s" style text of a byte rate. */
        fun speedText(bytesPerSecond: Long): String = when {
            // Worked values: 1023 gives "1023 B/s", 1536 gives "1.5 KB/s", 1048576 gives "1.0
            // MB/s". Locale.US keeps the decimal point a dot on every device.
            bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
            bytesPerSecond < 1024 * 1024 -> String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0)
            else -> String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0))
        }
    }

    /**
     * Main-looper handler: ticker runs here, and the measured delay is posted here before it is
     * replied.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The core passes each of its sockets to VpnService.protect, so its own traffic leaves outside
     * the tunnel instead of looping back into it.
     */
    private val point: V2RayPoint = Libv2ray.newV2RayPoint { protect(it) }
    /**
     * Non-null only between a successful establish() and the next stopCore.
     */
    private var tun: ParcelFileDescriptor? = null
    private var receiverRegistered = false
    /**
     * Off until the UI sends 9993, and reset to off by every start command.
     */
    private var enforceLimit = false
    private var limitSeconds = 0

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Keys: 1 asks for the status (11 running, 12 not), 4 stops, 6 measures the delay
            // (61), 9990/9991 turn the limit off, 9993 turns it on and loads it, and 1003 reloads
            // the limit without turning it on.
            when (intent.getIntExtra("key", 0)) {
                1 -> reply(this@V2RayVpnService, if (point.isRunning) 11 else 12, "")
                4 -> stopV2Ray()
                // measureDelay blocks, so it runs on its own thread, and only the reply goes back
                // to the main looper.
                6 -> Thread {
                    val delay = point.measureDelay()
                    handler.post { reply(this@V2RayVpnService, 61, delay.toString()) }
                }.start()
                9990, 9991 -> enforceLimit = false
                9993 -> {
                    enforceLimit = true
                    limitSeconds = AppPreferences.USER_CONNECTION_LIMIT_INCREASED.getInt()
                }
                1003 -> limitSeconds = AppPreferences.USER_CONNECTION_LIMIT_INCREASED.getInt()
            }
        }
    }

    private val ticker = object : Runnable {
        override fun run() {
            // Returning without postDelayed ends the one-second loop once the core has stopped.
            if (!point.isRunning) return
            sendBroadcast(
                Intent("livevpnPublishDownloadUploadSpeedIntentFilter").setPackage(packageName)
                    .putExtra("downloadSpeedText", "↓ " + speedText(point.queryStats("proxy", "downlink")))
                    .putExtra("uploadSpeedText", "↑ " + speedText(point.queryStats("proxy", "uplink")))
            )
            // Example: with limitSeconds 3600, the tick that reads a timer of 3600 stops the
            // service. A limit of 0 never stops it, even while enforced.
            if (enforceLimit && limitSeconds > 0 && AppPreferences.CONNECTION_TIMER.getInt() >= limitSeconds) {
                forcedStop()
                return
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service is put in the foreground before the core starts, so it is in the foreground
        // even on the failure path, which removes it again.
        startForeground(1, notification())
        // A new start command replaces the running session, and stopCore also removes the pending
        // ticker, so only one tick chain runs.
        if (point.isRunning) stopCore()
        // A missing extra or an unknown guid gives a null config and takes the failure path.
        val config = intent?.getStringExtra(EXTRA_GUID)?.let { AppDataStore.getServerConfig(it) }
        if (config == null || !startCore(config)) {
            reply(this, 32, "")
            sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter").setPackage(packageName))
            stopV2Ray()
            return START_NOT_STICKY
        }
        // Each new session starts without the limit until the UI sends 9993 again.
        enforceLimit = false
        // The flag keeps repeated start commands from registering the receiver twice.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(this, msgReceiver, IntentFilter(ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        handler.postDelayed(ticker, 1000)
        reply(this, 31, "")
        sendBroadcast(Intent("livevpnStartV2rayServiceAndShowNotificationIntentFilter").setPackage(packageName))
        return START_NOT_STICKY
    }

    /** Runs the config in the core and opens the VPN interface; false when either fails. */
    private fun startCore(config: String): Boolean {
        try {
            point.configureFileContent = config
            point.runLoop()
            val builder = Builder().setSession(AppPreferences.LOCATION_NAME.getString() ?: TAG)
                .setMtu(1500).addAddress(InetAddress.getByAddress(byteArrayOf(10, 10, 14, 1)), 30)
                .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            // DNS_SERVER is comma-separated: " a , ,b" adds a and b. A null setting adds none, and
            // a bad host throws into the catch.
            AppPreferences.DNS_SERVER.getString()?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
            // establish() gives null when the app is not (or no longer) the prepared VPN.
            tun = builder.establish() ?: throw IllegalStateException("VPN interface not granted")
            return true
        } catch (e: Exception) {
            // Any failure, including in the core, name lookup or establish, undoes what had
            // already started.
            Log.e(TAG, "startCore", e)
            stopCore()
            return false
        }
    }

    private fun stopCore() {
        handler.removeCallbacks(ticker)
        point.stopLoop()
        // A failing close is ignored, and tun is cleared anyway.
        runCatching { tun?.close() }
        tun = null
    }

    private fun stopV2Ray() {
        // Read before stopCore, which stops the loop. So 41 is sent only when a session was
        // actually running.
        val wasRunning = point.isRunning
        stopCore()
        if (wasRunning) reply(this, 41, "")
        if (receiverRegistered) {
            unregisterReceiver(msgReceiver)
            receiverRegistered = false
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** The connection limit was reached or the system took the VPN away: the UI must disconnect. */
    private fun forcedStop() {
        // The service is torn down first, and then 9994 tells the UI to disconnect.
        stopV2Ray()
        reply(this, 9994, "")
    }

    override fun onRevoke() {
        forcedStop()
    }

    override fun onDestroy() {
        stopV2Ray()
        super.onDestroy()
    }

    private fun notification(): android.app.Notification {
        // Notification channels exist from API 26 on. Creating the same channel id on later starts
        // only updates it.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, TAG, NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(AppPreferences.LOCATION_NAME.getString() ?: "")
            .setOngoing(true)
            .build()
    }
}
