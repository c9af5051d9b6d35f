package app.home

import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * Runs a second after an interstitial is shown: kind 0 closes the connecting dialog left under
 * the connect ad, any other kind the disconnect loading dialog under the disconnect ad.
 */
class MainActivityRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            MainActivity.dismissDialog(activity.connectingDialog)
        } else {
            MainActivity.dismissDialog(activity.pingDialog)
        }
    }
}
