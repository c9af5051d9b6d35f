package splashsteps

import app.home.ServerAddressTask
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import storage.AppDataStore

/**
 * Runs on the IO dispatcher for a smart server given by address (a URL serving its full JSON
 * config): fetches the config and saves it as the first server, as loadSmartServer does for an
 * inline config. A failure is logged; startV2Ray then finds no server and moves on.
 */
class LoadSmartServerTask(private val address: String, private val activity: SplashActivity) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val json = ServerAddressTask.resolve(address)
            val viewModel = activity.getViewModel()
            val config = Gson().fromJson(json, V2rayConfig::class.java)
            val outboundProxy = config.getProxyOutbound()
            val profileItem = ProfileItem.create(EConfigType.CUSTOM)
            profileItem.setRemarks(config.getRemarks() ?: System.currentTimeMillis().toString())
            profileItem.setServer(outboundProxy?.getServerAddress())
            profileItem.setServerPort("${outboundProxy?.getServerPort()}")
            profileItem.setSubscriptionId(viewModel.subscriptionId)
            val key = AppDataStore.saveServer(profileItem)
            AppDataStore.saveServerConfig(key, json)
            withContext(Dispatchers.Main) {
                viewModel.servers.add(0, key)
                viewModel.serversCache.add(0, ServersCache(key, profileItem))
            }
        } catch (e: Exception) {
            ErrorLogger.log(activity.TAG, "loadSmartServer", e, address)
        }
    }
}
