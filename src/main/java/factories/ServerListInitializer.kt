package factories

import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import kotlinx.coroutines.flow.MutableStateFlow
import storage.AppDataStore

/**
 * Creates SplashViewModel.serverListFlow on first access (kind 3, the only one the app uses): the
 * saved servers, published again by LaunchMainTask once the list is refreshed.
 */
class ServerListInitializer(private val kind: Int) : () -> MutableStateFlow<List<ServersCache>> {
    override fun invoke(): MutableStateFlow<List<ServersCache>> =
        MutableStateFlow(AppDataStore.getServerList().mapNotNull { key ->
            AppDataStore.getServer(key)?.let { ServersCache(key, it) }
        })
}
