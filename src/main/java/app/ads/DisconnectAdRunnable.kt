/*
 * Runs one step of the disconnect flow on DisConnectingActivity, chosen by action. Action 0
 * broadcasts the stop intent and schedules a new instance with action 2 on the main looper two
 * seconds later. Action 1 calls proceed directly. Any other action tries the disconnect ads in
 * order of preference and falls back to proceed. Ad loads are only requested here, and their
 * callbacks, built with 0, carry the flow on once a load finishes.
 */
package app.ads

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import prefs.AppPreferences
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity

class DisconnectAdRunnable(activity: DisConnectingActivity, action: Int) : Runnable {
    private val activity: DisConnectingActivity
    private val action: Int
    override fun run() {
        when (action) {
            // Stop the VPN service, then load the disconnect ad two seconds later
            0 -> {
                activity.sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
                // Action 2 lands in the else branch below. Posting to the main looper runs it on
                // the UI thread, whichever thread ran this step.
                Handler(Looper.getMainLooper()).postDelayed(DisconnectAdRunnable(activity, 2), 2000)
            }

            1 -> activity.proceed()

            // Load the rewarded interstitial if enabled, else the interstitial, else go on without an ad
            else -> if (AppPreferences.REW_INT_DIS_ACTIVE.getBoolean() && AppPreferences.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.string != null) {

                // Both the active flag and a non-null unit id must hold, and the !! reads repeat
                // the same property that the condition checked.
                RewardedInterstitialAd.load(
                    activity,
                    AppPreferences.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.string!!,
                    AdManagerAdRequest.Builder().build(),
                    RewardedInterstitialLoadCallback(activity, 0)
                )
                val bundle = Bundle().apply {
                    putString("label", "RewardedInterstitialDisconnect")
                    putString("detail", "WithoutVPN")
                }
                // The event is logged right after the request is issued, before the load result is
                // known, since load returns without waiting.
                AnalyticsLogger.logEvent("RewIntDisReqload84.0", bundle)

            } else if (AppPreferences.INT_DIS_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.string != null) {

                InterstitialAd.load(
                    activity,
                    AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.string!!,
                    AdManagerAdRequest.Builder().build(),
                    InterstitialLoadCallback(activity, 0)
                )

                val bundle = Bundle().apply {
                    putString("label", "InterstitialDisconnect")
                    putString("detail", "WithoutVPN")
                }
                // Same pattern as above: the event marks only that the interstitial request was
                // sent.
                AnalyticsLogger.logEvent("IntDisReqload84.0", bundle)
            } else activity.proceed()
        }
    }

    init {
        this.activity = activity
        this.action = action
    }
}
