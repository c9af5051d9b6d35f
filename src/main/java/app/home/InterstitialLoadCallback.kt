/*
 * Handles the load result of the connect interstitial (adType 0) and the disconnect interstitial
 * (any other adType). A failed load logs the error, clears the ad, closes the waiting dialog and
 * moves straight to the connected or disconnected UI state, so the flow goes on without an ad. A
 * successful load stores the ad and attaches a FullScreenAdCallback of type 0 or 1. It shows the
 * ad at once only when the activity is resumed and the flow is still waiting for it.
 */
package app.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import util.BundleUtil

class InterstitialLoadCallback(private val activity: MainActivity, private val adType: Int) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (adType) {
            0 -> {
                AnalyticsLogger.logEvent("IntConAdFailedToLoad84.0",
                    BundleUtil.create("label","Interstitial", "detail",
                        "ByVPN - Error: ${"domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"}") )
                activity.interstitialConnectAd = null
                MainActivity.dismissDialog(activity.connectingDialog)

                activity.updateRewardButtonVisibility()
                activity.changeUiStateToConnected()
            }

            else -> {
                AnalyticsLogger.logEvent("IntDisAdFailedToLoad84.0",
                    BundleUtil.create("label","InterstitialDisconnect", "detail",
                        "ByVPN - Error:${"domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"}"))
                activity.interstitialDisconnectAd = null
                MainActivity.dismissDialog(activity.pingDialog)
                // Clearing resumeAfterStop keeps a later disconnect load from showing itself,
                // because onAdLoaded shows that ad only while the flag is true.
                activity.resumeAfterStop = false

                activity.changeUiStateToDisConnected()
            }
        }
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        when (adType) {
            0 -> {
                AnalyticsLogger.logEvent("IntConAdLoaded84.0",
                    Bundle().apply { putString("label", "Interstitial")
                        putString("detail","ByVPN") })
                activity.interstitialConnectAd = ad
                // The callback is attached before any show() below, so this ad's show, dismiss and
                // failure events reach FullScreenAdCallback type 0.
                activity.interstitialConnectAd?.fullScreenContentCallback =
                    FullScreenAdCallback(activity, 0)

                // The ad is shown only if the loading dialog is still flagged as shown, the
                // connecting dialog is visible and the activity is resumed; otherwise it is kept
                // for later.
                if (activity.loadingDialogShown && activity.connectingDialog?.isShowing == true
                    && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    if (activity.interstitialConnectAd != null && activity.loadingDialogShown) {
                        activity.interstitialConnectAd?.show(activity)
                        // Resetting loadingDialogShown means another connect load will not pass
                        // the check above until the flag is set again. MainActivityRunnable kind 0
                        // then runs on the main thread about 1000 ms after show() is called.
                        activity.loadingDialogShown = false
                        Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(activity, 0), 1000)
                    } else {
                        if (activity.connectingDialog != null && activity.connectingDialog?.isShowing == true
                            && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            MainActivity.dismissDialog(activity.connectingDialog)
                            activity.updateRewardButtonVisibility()
                            activity.changeUiStateToConnected()
                        }
                    }
                }

            }

            else -> {
                AnalyticsLogger.logEvent("IntDisAdLoaded84.0",
                    Bundle().apply { putString("label", "InterstitialDisconnect")
                        putString("detail","ByVPN") })
                activity.interstitialDisconnectAd = ad

                // The disconnect ad shows itself only when the activity is resumed and
                // resumeAfterStop is set; otherwise it is just stored.
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    activity.interstitialDisconnectAd != null && activity.resumeAfterStop) {

                    activity.interstitialDisconnectAd?.show(activity)
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(activity, 4), 1000)

                }
                // The type 1 callback is attached whether or not the ad was shown above, so a
                // later show() of the stored ad reports to FullScreenAdCallback type 1.
                activity.interstitialDisconnectAd?.fullScreenContentCallback =
                    FullScreenAdCallback(activity, 1)
            }
        }
    }
}
