/*
 * Fetches the config once and applies it: the fetched value becomes a one-element flow, so
 * ConfigApplier runs once per collect. A fetch failure surfaces through getOrThrow and propagates
 * to the caller.
 */
package splash

import kotlinx.coroutines.flow.flowOf
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity

class ConfigFlowCollector(private val activity: SplashActivity) {
    suspend fun collect() {
        (
            flowOf(
                activity.getViewModel().getSettingsConfigUseCaseImpl.repository.dataSource.fetchConfig().getOrThrow()
            )
        ).collect { response ->
            ConfigApplier(activity, response).applyConfig()
        }
    }
}
