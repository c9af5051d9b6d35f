package com.selrabex.jimbo2023.app.v2ray.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import libv2ray.Libv2ray
import storage.AppDataStore
import java.io.Serializable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Server tests for the auto-connect search: key 7 with a guid measures that server's delay through the
 * core and answers key 71 (content the pair guid to delay in ms, -1 on failure); key 72 cancels the tests
 * still running, whose results are then dropped.
 */
class V2RayTestService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var executor: ExecutorService = Executors.newFixedThreadPool(4)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("key", 0)) {
            7 -> {
                val guid = intent.getStringExtra("content") ?: return START_NOT_STICKY
                val pool = executor
                pool.execute {
                    val config = AppDataStore.getServerConfig(guid)
                    val delay = if (config == null) -1L else Libv2ray.measureOutboundDelay(config)
                    handler.post { if (pool === executor) report(guid, delay) }
                }
            }
            72 -> {
                executor.shutdownNow()
                executor = Executors.newFixedThreadPool(4)
            }
        }
        return START_NOT_STICKY
    }

    private fun report(guid: String, delay: Long) {
        sendBroadcast(
            Intent(V2RayVpnService.ACTION_ACTIVITY).setPackage(packageName)
                .putExtra("key", 71).putExtra("content", Pair(guid, delay) as Serializable)
        )
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
