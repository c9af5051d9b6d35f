package connecting

import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import events.BusRegistry
import events.ConnectionStartEvent

/**
 * Delayed steps of [ConnectingActivity]: 0 tries another server after a failure (AUTO_CONNECT),
 * 1 ends a wait longer than CONNECT_DELAY, 2 leaves after the interstitial, 3 goes on after the
 * ping toast.
 */
class ActivityRunnable(private val activity: ConnectingActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.binding == null) return
        when (kind) {
            0 -> {
                // The main screen starts the server search when it receives this event.
                BusRegistry.bus.onNext(ConnectionStartEvent())
                activity.exitScreen()
            }
            // Still waiting for the ping or the ad when the delay ran out: give up on this server
            1 -> if (!activity.pingMeasured && !activity.cannotConnect && !activity.connected) {
                activity.changeUIstateToCannotConnect()
            }
            2 -> activity.exitScreen()
            else -> activity.checkNetworkForConnect()
        }
    }
}
