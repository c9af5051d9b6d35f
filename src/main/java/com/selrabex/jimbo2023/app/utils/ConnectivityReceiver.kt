/*
 * Passes connectivity changes to one shared listener, normally set by the screen in front. With no
 * listener set, the event is dropped.
 */
package com.selrabex.jimbo2023.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import listeners.ConnectionListener

/** Passes each network change on to the listener of the resumed screen. */
class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        connectionListener?.onNetworkConnectionChanged(isConnected(context))
    }

    companion object {
        /**
         * Shared by every receiver instance; only one listener is held, and the last one assigned
         * wins.
         */
        var connectionListener: ConnectionListener? = null

        /** True with an active network over cellular, Wi-Fi or VPN. */
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, counts as offline. Example: an
            // Ethernet-only link gives false, since only cellular, Wi-Fi and VPN transports count.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }
}
