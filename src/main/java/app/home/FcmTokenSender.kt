/*
 * Sends the push token to the server by building a SendTokenBlock for the activity and token and
 * invoking it under a ten-second coroutine timeout. Every failure is caught in one place. An
 * unknown host shows a long toast with a localized message. Timeouts, HTTP errors and socket
 * errors are logged through ErrorLogger with the activity's log tag. Anything else ends the call
 * quietly.
 */
package app.home

import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import logging.ErrorLogger
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

class FcmTokenSender(
    private val activity: MainActivity,
    private val task: Task<String?>,
    private val token: String,
) {
    suspend fun sendFcmTokenToServer() {
        try {
            // The 10_000 is in milliseconds: if the block is still running after ten seconds it is
            // cancelled, and withTimeout throws TimeoutCancellationException, which lands in the
            // logging branch below.
            withTimeout(10_000) {
                SendTokenBlock(activity, token)()
            }
        } catch (e: Throwable) {
            // Only an unknown host reaches the user, as a toast; other listed types are logged, and
            // any other Throwable is dropped silently.
            when (e) {
                is UnknownHostException ->
                    Toast.makeText(activity,
                        activity.getString(R.string.unknown_host_from_exception_err), Toast.LENGTH_LONG).show()
                is TimeoutCancellationException ->
                    ErrorLogger.logException(activity.logTag, "initFireBase",e, "lifecycleScope.launch sendFcmTokenToServer TimeoutCancellationException")
                is HttpException ->
                    ErrorLogger.logException(activity.logTag, "initFireBase",e, "lifecycleScope.launch sendFcmTokenToServer HttpException")
                is SocketTimeoutException ->
                    ErrorLogger.logException(activity.logTag, "initFireBase",e, "lifecycleScope.launch sendFcmTokenToServer SocketTimeoutException")
                is SocketException ->
                    ErrorLogger.logException(activity.logTag, "initFireBase",e, "lifecycleScope.launch sendFcmTokenToServer SocketException")
            }
        }
    }


}
