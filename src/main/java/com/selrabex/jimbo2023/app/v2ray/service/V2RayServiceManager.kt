package com.selrabex.jimbo2023.app.v2ray.service

import android.content.Context
import android.content.Intent
import android.os.Build
import storage.AppDataStore

object V2RayServiceManager {
    /**
     * Starts V2RayVpnService for a server: from the splash the smart server it has just saved (the
     * first of the list), otherwise the selected server (the first one when none is selected). With
     * no saved server nothing starts.
     */
    fun startV2Ray(context: Context, fromSplash: Boolean) {
        val servers = AppDataStore.getServerList()
        val guid = (if (fromSplash) null else AppDataStore.getSelectedServer()) ?: servers.firstOrNull() ?: return
        val intent = Intent(context, V2RayVpnService::class.java)
            .putExtra(V2RayVpnService.EXTRA_GUID, guid)
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }
}
