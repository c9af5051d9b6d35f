/*
 * Holds the home screen's state: the connected flag, the saved server list and a message stream,
 * all fed by mMsgReceiver and by reads from AppDataStore. The receiver maps the VPN service's
 * answer keys onto isConnect. It also collects server-test delays (key 71) into
 * ServerFinder.delays and publishes a summary once one delay per saved server has arrived. Because
 * the summary compares against serversCache.size, that list must be loaded before the test answers
 * arrive. onCleared unregisters the receiver and tolerates one that was never registered.
 */
package com.selrabex.jimbo2023.app.ui.home

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrabex.jimbo2023.app.utils.AppUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.home.ServerDelay
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import dagger.hilt.android.lifecycle.HiltViewModel
import finder.ServerFinder
import com.google.gson.Gson
import storage.AppDataStore
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor(application: Application) : AndroidViewModel(application) {

    /** The service state; null until the first answer or reset. */
    val isConnect = MutableLiveData<Boolean>()

    /** Messages for the screen (the server test summary), observed with MessageToastHandler. */
    val eventsLiveData = lazy { MutableLiveData<Any?>() }

    /** The saved servers, in the stored order. */
    val serversCache = mutableListOf<ServersCache>()

    /** Answers of the VPN service and of the server test service. */
    val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing key reads as 0 and matches no branch; 11 and 31 mean connected, while 12,
            // 32 and 41 mean disconnected.
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> isConnect.value = true
                12, 32, 41 -> isConnect.value = false
                71 -> {
                    // Content that is not a Pair is dropped and does not count toward the summary.
                    val result = intent.getSerializableExtra("content") as? Pair<*, *> ?: return
                    // The delay is read as a Number, so either a Long or an Int is accepted.
                    ServerFinder.delays.add(ServerDelay(result.first.toString(), (result.second as Number).toLong()))
                    // Example: with three saved servers and replies of 120, -1 and 80, the third
                    // reply makes the size 3 and posts "2/3 servers answered", since only positive
                    // delays count. The summary fires only if delays starts the round empty,
                    // because it is not cleared here.
                    if (ServerFinder.delays.size == serversCache.size) {
                        eventsLiveData.value.value = "${ServerFinder.delays.count { it.testDelayMillis > 0 }}/${serversCache.size} servers answered"
                    }
                }
            }
        }
    }

    init {
        reloadServerList()
    }

    fun isRunning() = isConnect

    fun getContext(): Context = getApplication()

    /** Reloads the saved servers and asks the service for its state. */
    fun refreshState() {
        reloadServerList()
        AppUtils.sendToVpnService(getApplication(), 1)
    }

    fun reloadServerList() {
        serversCache.clear()
        // A guid whose profile cannot be read is skipped, so the list may be shorter than the
        // stored guid list.
        for (guid in AppDataStore.getServerList()) {
            val profile = AppDataStore.getServer(guid) ?: continue
            serversCache.add(ServersCache(guid, profile))
        }
    }

    /** Saves a full JSON config as a server and selects it. */
    fun applyConfig(config: String) {
        val profileItem = ProfileItem.create(EConfigType.CUSTOM)
        val v2rayConfig = Gson().fromJson(config, V2rayConfig::class.java)
        val outbound = v2rayConfig.getProxyOutbound()
        // Without remarks in the JSON, the current time in milliseconds becomes the server's name.
        profileItem.setRemarks(v2rayConfig.getRemarks() ?: System.currentTimeMillis().toString())
        profileItem.setServer(outbound?.getServerAddress())
        profileItem.setServerPort("${outbound?.getServerPort()}")
        // The key returned by saveServer is both the guid under which the raw JSON is stored and
        // the new selection; reloading then shows the new server.
        val key = AppDataStore.saveServer(profileItem)
        AppDataStore.saveServerConfig(key, config)
        AppDataStore.setSelectedServer(key)
        reloadServerList()
    }

    override fun onCleared() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            getApplication<Application>().unregisterReceiver(mMsgReceiver)
        } catch (_: IllegalArgumentException) {
        }
    }
}
