package app.home

import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * kind 0: the connect wait (CONNECT_DELAY) is over while the loading dialog still shows, so the
 * connect goes on without the interstitial; any other kind: the delayed finish of onStop.
 */
class TimeoutRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.connectingTimeoutRunnable = null
                if (activity.connectingDialog?.isShowing == true) {
                    MainActivity.dismissDialog(activity.connectingDialog)
                    activity.loadingDialogShown = false
                    activity.updateRewardButtonVisibility()
                    activity.changeUiStateToConnected()
                }
            }
            else -> activity.finish()
        }
    }
}
