package splashsteps

import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import logging.ErrorLogger
import prefs.AppPreferences
import storage.AppDataStore

/**
 * The step at 7%: smart mode is on for this launch when no VPN of this app is running; the saved
 * servers are published on serverListFlow and the device is registered with the backend; then the
 * config is fetched (10%). A failed registration is logged and the chain goes on.
 */
class LaunchMainTask(private val activity: SplashActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = activity.getViewModel()
        AppPreferences.SMART_ACTIVE.setBoolean(AppPreferences.CONNECTION_STATUS.getBoolean())
        viewModel.serversCache.clear()
        viewModel.servers.mapNotNullTo(viewModel.serversCache) { key ->
            AppDataStore.getServer(key)?.let { ServersCache(key, it) }
        }
        viewModel.serverListFlow.value = viewModel.serversCache.toList()
        try {
            viewModel.getSettingsConfigUseCaseImpl.repository.dataSource.registerUniqueDevice()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ErrorLogger.log(activity.TAG, "registerUniqueDevice", e, "")
        }
        activity.fetchData()
    }
}
