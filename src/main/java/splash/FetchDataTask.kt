package splash

import R5.A_2
import android.util.Log
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import kotlinx.coroutines.TimeoutCancellationException
import logging.ErrorLogger
import prefs.AppPreferences
import java.net.SocketTimeoutException

class FetchDataTask(private val activity: SplashActivity) {
    suspend fun fetch() {
        // Each failure turns off smart mode, so ConfigApplier will not take the smart-server path
        // later in this launch.
        try {
            // Gives up after 10 seconds
            A_2.z(10000L) {
                ConfigFlowCollector(activity).collect()
            }
        } catch (e: TimeoutCancellationException) {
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
        } catch (e: Throwable) {
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            activity.showFinalProgress()
            Log.e("fetchData", "Error: ${e.message}")
        }
    }
}
