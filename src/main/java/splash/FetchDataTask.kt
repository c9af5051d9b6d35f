/*
 * Runs the splash config fetch under a time limit and turns failures into the fallback path.
 * invoke calls ConfigFlowCollector, whose ConfigApplier picks the next screen. On a timeout,
 * socket timeout or any other error, it clears SMART_ACTIVE, shows the final progress and logs the
 * cause; cancellation is rethrown.
 */
package splash

import android.util.Log
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import logging.ErrorLogger
import prefs.AppPreferences
import java.net.SocketTimeoutException

/**
 * Implements a suspend function type, so an instance can be invoked like a suspend lambda that
 * takes a CoroutineScope.
 */
class FetchDataTask(private val activity: SplashActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Gives up after 10 seconds
            withTimeout(10000L) {
                // The limit covers both the fetch and applyConfig, including its navigation calls.
                ConfigFlowCollector(activity).collect()
            }
        } catch (e: TimeoutCancellationException) {
            // Clearing SMART_ACTIVE keeps ConfigApplier's decision tree off the smart path on
            // later runs until a config sets it again.
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            activity.showFinalProgress()

            ErrorLogger.logException(
                activity.TAG,
                "fetchData",
                e,
                "lifecycleScope.launch TimeoutCancellationException"
            )
        } catch (e: SocketTimeoutException) {
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            activity.showFinalProgress()
            ErrorLogger.logException(
                activity.TAG,
                "fetchData",
                e,
                "lifecycleScope.launch SocketTimeoutException"
            )
        } catch (e: CancellationException) {
            throw e // the splash is gone: nothing more to do
        } catch (e: Throwable) {
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            activity.showFinalProgress()
            Log.e("fetchData", "Error: ${e.message}")
        }
    }
}
