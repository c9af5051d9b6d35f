package splash

import U5.x_2
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity

class ConfigFlowCollector(private val activity: SplashActivity) {
    suspend fun collect() {
        // Every response handed to the lambda is applied against this same activity.
        x_2.b(
            x_2.c(
                activity.viewModel.fetchConfigUseCase.repository.dataSource.fetchConfig()
            )
        ) { response ->
            ConfigApplier(activity, response).applyConfig()
        }
    }
}
