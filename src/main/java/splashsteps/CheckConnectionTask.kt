package splashsteps

import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Started once a network is up: waits (at most 3 s) for the consent answer that checkGDPR asked
 * for, so the chain goes on knowing it, then launchMainActivity checks the network again at 7%.
 */
class CheckConnectionTask(private val activity: SplashActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withTimeoutOrNull(3000L) {
            while (activity.consentStatus == 0) delay(100L)
        }
        if (!activity.isFinishing) activity.launchMainActivity()
    }
}
