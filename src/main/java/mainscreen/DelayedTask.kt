package mainscreen

import com.selrabex.jimbo2023.app.ui.home.MainActivity
import prefs.AppPreferences

/**
 * Delayed steps of the main screen: 1 closes a failed connect, 5 offers the reward after the first
 * connection, 8 offers it again once the service stopped at the time limit, 9 goes on after the ping toast,
 * 11 turns the UI connected when ads are off, unless the connect was cancelled meanwhile.
 */
class DelayedTask(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                MainActivity.dismissDialog(activity.connectingDialog)
                activity.connectingDialog = null
                activity.changeUiStateToDisConnected()
            }
            5 -> {
                AppPreferences.IS_FIRST_CONNECTION.setBoolean(false)
                activity.showRewardDialog()
            }
            8 -> if (!activity.isFinishing) activity.showRewardDialog()
            9 -> activity.checkConnectionState()
            else -> if (activity.isConnecting) {
                activity.updateRewardButtonVisibility()
                activity.changeUiStateToConnected()
            }
        }
    }
}
