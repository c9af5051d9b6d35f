package app.home

import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * kind 2: a chosen server has been saved and applied, so the connect starts; any other kind: the
 * disconnect loading dialog has shown its delay, so the disconnect interstitial is loaded (its
 * callbacks finish the disconnect).
 */
class MainDelayedAction(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        if (kind == 2) {
            activity.changeUiStateToConnecting()
        } else {
            activity.loadInterstitialDisconnect()
        }
    }
}
