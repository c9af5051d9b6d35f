/*
 * Handles results delivered to the main screen as a one-argument callback, with the branch fixed
 * by the action code given at construction. Action 0 takes a server selection, resets the UI to
 * disconnected, shows the location name, flag and server name, and after 600 ms hands the
 * selection to MainDeferredTask kind 0. Actions 1 and 2 react to connection events by resetting
 * the UI, and action 2 also starts a fresh attempt. Action 3 reacts to an ad event only while
 * idle, and any other code shows the reward dialog.
 */
package app.home

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import coil.Coil
import coil.request.ImageRequest

import events.AdEvent
import events.ConnectionEvent
import events.ConnectionStartEvent
import events.ServerSelection
import mainscreen.DelayedRunnable
import prefs.AppPreferences
import storage.AppDataStore

import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import java.util.Objects

/**
 * The action code selects the branch, and value is cast to the type that branch expects, so
 * pairing a code with the wrong value type throws ClassCastException.
 */
class MainActionHandler(
    val activity: MainActivity,
    val action: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> {
                val selection = value as ServerSelection
                val instance = activity
                instance.changeUiStateToDisConnected()
                // Clearing showReconnect here keeps a later ad event (action 3) from being the
                // only path that sets it.
                instance.showReconnect = false
                instance.mainBinding!!.tvServerName.text = selection.location.name
                val flagView = instance.mainBinding!!.ivCountryFlag
                val flagUrl = selection.location.flagUrl
                val imageFetcher = Coil.imageLoader(flagView.context)
                val request = ImageRequest.Builder(flagView.context)
                    .data(flagUrl)
                    .target(flagView)
                    .placeholder(R.drawable.img_server3)
                    .listener(DelayedRunnable(1))
                imageFetcher.enqueue(request.build())
                instance.mainBinding!!.tvServerLocation.visibility = View.VISIBLE
                // serverIndex must be a valid index into location.servers, or this line throws
                // IndexOutOfBoundsException.
                instance.mainBinding!!.tvServerLocation.text = selection.location.servers[selection.serverIndex].name
                AppDataStore.onServerSelected()
                // After 600 ms on the main looper, MainDeferredTask kind 0 stores the selection in
                // preferences and on the activity, then applies the chosen server.
                Handler(Looper.getMainLooper()).postDelayed(MainDeferredTask(0, instance, selection), 600)
            }
            1 -> {
                value as ConnectionEvent
                val instance = activity
                instance.changeUiStateToDisConnected()
            }
            2 -> {
                value as ConnectionStartEvent
                val instance = activity
                instance.changeUiStateToDisConnected()
                instance.showPingUpdateDialog()
                instance.retryCount = 1
                instance.cancelServerFind()
            }
            3 -> {
                value as AdEvent
                val instance = activity
                // Does nothing while a connection is in progress or already up.
                if (!instance.isConnecting && !instance.isConnected) {
                    // With auto-connect on, the ping dialog starts a new attempt with retryCount
                    // reset to 1. Otherwise the server list opens and resumeAfterStop is set.
                    if (AppPreferences.AUTO_CONNECT.getBoolean()) {
                        instance.showPingUpdateDialog()
                        instance.retryCount = 1
                        instance.cancelServerFind()
                    } else {
                        instance.showReconnect = true
                        instance.resumeAfterStop = true
                        instance.startActivity(Intent(instance, ServerActivity::class.java))
                    }
                }
            }
            else -> {
                // Only a null value is rejected here, and its type is not checked.
                Objects.requireNonNull(value, "value is null")
                val instance = activity
                instance.showRewardDialog()
            }
        }
    }
}
