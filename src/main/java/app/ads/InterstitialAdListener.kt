/*
 * Receives full-screen callbacks for the connect interstitial and logs each one to
 * AnalyticsLogger, with a detail of ByVPN for action 0 and WithOutVPN for any other code.
 * Dismissal and show failure also clear the activity's interstitialAd and then continue the
 * connect flow. With code 0, they update the UI through a broadcast and may show the loading
 * state. With any other code, they send the connect broadcast and leave the screen.
 */
package app.ads

import android.content.Intent
import android.os.Bundle
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import util.BundleUtil
import prefs.AppPreferences

/**
 * action is fixed for each instance, and every callback branches on it the same way: 0 against
 * anything else.
 */
class InterstitialAdListener(private val activity: ConnectingActivity,
                             private val action: Int) : FullScreenContentCallback() {
    override fun onAdClicked() {
        when (action) {
            0 -> {
                // Clicks are only logged. No activity state changes here.
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsLogger.logEvent("IntConAdClicked84.0", params)
            }
            else -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "WithOutVPN")
                AnalyticsLogger.logEvent("IntConAdClicked84.0", params)
            }
        }
    }

    override fun onAdDismissedFullScreenContent() {
        when (action) {
            0 -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsLogger.logEvent("IntConAdDismissedFullScreenContent84.0", params)
                // Clearing the reference makes the interstitialAd != null checks in both button
                // listeners fail until another ad is assigned, so this ad is not offered again.
                activity.interstitialAd = null
                activity.sendBroadcast(Intent("livevpnchangeUiStateToConnectedBroadCastIntentFilter"))
                // ConnectButtonListener sets keepConnecting true on its cancel path and false on
                // its connect path. When it is true, the stop broadcast follows the UI broadcast.
                if (activity.keepConnecting) {
                    Log.d("CODY", "3")
                    activity.sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
                }
                // showLoadingState runs only when CLICK_TO_CON is off.
                if (!AppPreferences.CLICK_TO_CON.getBoolean()) {
                    activity.showLoadingState()
                    Log.d("TCCT", "1")
                }
            }
            else -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "WithOutVPN")
                AnalyticsLogger.logEvent("IntConAdDismissedFullScreenContent84.0", params)
                activity.interstitialAd = null
                activity.sendBroadcast(Intent("livevpnconnectV2rayBroadCastIntentFilter"))
                activity.exitScreen()
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (action) {
            0 -> {
                // The detail embeds the error's domain, code and message, so each failure cause is
                // logged as its own value.
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", ("ByVPN - Error: domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"))
                AnalyticsLogger.logEvent("IntConAdFailedToShowFullScreenContent84.0", params)
                activity.interstitialAd = null
                // A failed show marks the session connected, which dismissal does not.
                activity.connected = true
                // Unlike the dismiss path, the UI broadcast here depends on isAppForeground, and
                // no stop broadcast is sent even when keepConnecting is set.
                if (activity.isAppForeground()) {
                    activity.sendBroadcast(Intent("livevpnchangeUiStateToConnectedBroadCastIntentFilter"))
                }

                if (!AppPreferences.CLICK_TO_CON.getBoolean()) {
                    activity.showLoadingState()
                    Log.d("TCCT", "2")
                }
            }
            else -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", ("WithOutVPN - Error:" + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"))
                AnalyticsLogger.logEvent("IntConAdFailedToShowFullScreenContent84.0", params)
                activity.interstitialAd = null
                // After setting the flag, this branch connects and leaves in the same way as the
                // dismiss path for this code.
                activity.connected = true
                activity.sendBroadcast(Intent("livevpnconnectV2rayBroadCastIntentFilter"))
                activity.exitScreen()
            }
        }
    }

    override fun onAdImpression()
    {
        // Impressions are only logged.
        when (action) {
            0 -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsLogger.logEvent("IntConAdImpression84.0", params)
            }
            else -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "WithOutVPN")
                AnalyticsLogger.logEvent("IntConAdImpression84.0", params)
            }
        }

    }

    override fun onAdShowedFullScreenContent() {
        when (action) {
            0 -> {
                val params = BundleUtil.bundleOf("label", "Interstitial", "detail", "ByVPN")
                AnalyticsLogger.logEvent("IntConAdShowedFullScreenContent84.0", params)
                // Both branches record the show through AppUtils under connect. They differ only
                // in order and in how the Bundle is built.
                AppUtils.logAdShown(activity, "connect")
            }
            else -> {
                AppUtils.logAdShown(activity, "connect")
                val params = Bundle()
                params.putString("label", "Interstitial")
                params.putString("detail", "WithOutVPN")
                AnalyticsLogger.logEvent("IntConAdShowedFullScreenContent84.0", params)
            }
        }
    }
}
