/*
 * Runs one of several deferred jobs as a Runnable, picked by kind, with target and payload cast to
 * the types that kind expects. Kind 0 finishes a server selection posted by MainActionHandler. It
 * stores the location and server index in AppPreferences and on the activity, resolves or applies
 * the server address, and after 500 ms runs MainDelayedAction code 2. The remaining kinds forward
 * to a typeface callback, set a splash flag, run work under an ExecutionGuard, finish a scheduled
 * job, or post a randomized delayed task on the main looper.
 */
package app.home

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.lifecycleScope
import androidx.profileinstaller.ProfileInstallerInitializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import events.ServerSelection
import executor.ContextRunnable
import executor.ExecutionGuard
import fonts.TypefaceCallback
import handlers.AsyncHandlerFactory
import com.google.gson.Gson
import prefs.AppPreferences

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity

import io.appmetrica.analytics.impl.B0_2
import io.appmetrica.analytics.impl.Ob
import io.appmetrica.analytics.impl.P_2
import io.appmetrica.analytics.plugins.PluginErrorDetails

import kotlin.jvm.internal.Ref

import java.util.Random

/**
 * target and payload are untyped, so a mismatch with kind throws ClassCastException at the cast.
 */
class MainDeferredTask(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val selection = payload as ServerSelection
                val instance = target as MainActivity
                instance.selectedLocation = selection.location
                // The selected location is serialized with Gson and stored in SELECTED_LOCATION
                // along with the server index and location name.
                val locationJson = Gson().toJson(instance.selectedLocation)

                AppPreferences.SELECTED_LOCATION.setString(locationJson)
                val serverIndex = selection.serverIndex
                AppPreferences.SELECTED_LOCATION_SERVER_INDEX.setInt(serverIndex)
                instance.selectedServerIndex = serverIndex
                val location = selection.location
                AppPreferences.LOCATION_NAME.setString(location.name)

                // An address starting with "{" is applied directly as config. Any other address
                // goes to ServerAddressTask on Dispatchers.IO. In both cases serverIndex must be
                // in range for location.servers.
                if (!location.servers[serverIndex].address.startsWith("{", false)) {
                    val address = location.servers[serverIndex].address
                    instance.lifecycleScope.launch(Dispatchers.IO, block = ServerAddressTask(instance, address, null))
                } else {
                    instance.provideViewModel().applyConfig(location.servers[serverIndex].address)
                }
                Handler(Looper.getMainLooper()).postDelayed(MainDelayedAction(instance, 2), 500)
            }
            1 -> {
                (target as TypefaceCallback).onTypefaceLoaded(payload as Typeface)
            }
            2 -> {
                // The flag is set only while the splash activity is not finishing.
                if (!(target as SecondSplashActivity).isFinishing) {
                    (payload as Ref.BooleanRef).element = true
                }
            }
            3 -> {
                val fn = payload as Runnable
                val guard = target as ExecutionGuard
                // Because of finally, scheduleNext runs even when fn throws, so the guard keeps
                // advancing while the exception still propagates.
                try {
                    fn.run()
                } finally {
                    guard.scheduleNext()
                }
            }
            4 -> {
                B0_2.a(target as B0_2, payload as PluginErrorDetails)
            }
            5 -> {
                Ob.a(target as Ob, payload as P_2)
            }
            // false tells the scheduler the job does not need to be rescheduled.
            6 -> {
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            }
            else -> {
                target as ProfileInstallerInitializer
                // On API 28 and above, AsyncHandlerFactory builds the main-looper handler. Older
                // versions use a plain Handler.
                val handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlerFactory.create(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())
                // nextInt is 0 to 999, so the delay is 5000 to 5999 ms.
                val nextInt = Random().nextInt(1000)
                // ContextRunnable code 1 runs with the payload context after the randomized delay.
                handler.postDelayed(ContextRunnable(payload as Context, 1), (nextInt + 5000).toLong())
            }
        }
    }
}
