/*
 * Routes the result of a rewarded interstitial ad load by kind: 0 means a DisConnectingActivity,
 * any other value a MainActivity. For kind 0 the ad or null is stored and startVpnConnect is
 * called in both outcomes. For the other kind the ad is tied to MainActivity's reward dialog: a
 * failure turns the dialog into a cancelable failure message, and a success shows the ad while the
 * dialog is up and then cancels it.
 */
package app.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.home.FullScreenAdCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger

/**
 * As with the interstitial loader, kind must match the activity type or the as-casts throw
 * ClassCastException.
 */
class RewardedInterstitialLoadCallback(val activity: AppCompatActivity, val kind: Int) : RewardedInterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (kind) {
            0 -> {
                val errorCaseMessage = "WithoutVPN - Error: " + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                Bundle().apply {
                    putString("label", "RewardedInterstitialDisconnect")
                    putString("detail", errorCaseMessage)
                }.let { AnalyticsLogger.logEvent("RewIntDisAdFailedToLoad84.0", it) }
                (activity as DisConnectingActivity).apply {
                    rewardedInterstitialAd = null
                    startVpnConnect()
                }
            }
            else -> {
                // Logs under the same event name as the kind 0 branch; only the ByVPN prefix in
                // detail tells them apart.
                val errorCaseMessage = "ByVPN - Error: " + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                Bundle().apply {
                    putString("label", "RewardedInterstitialDisconnect")
                    putString("detail", errorCaseMessage)
                }.let { AnalyticsLogger.logEvent("RewIntDisAdFailedToLoad84.0", it) }


                (activity as MainActivity).apply {

                    rewardedInterstitialAd = null
                    // Safe calls skip the update when there is no dialog binding, and the catch
                    // prints and swallows any exception from the views, so the callback still
                    // returns normally.
                    try {
                        rewardDialogBinding?.regularText?.setText(R.string.reward_ad_failed)
                        rewardDialogBinding?.boldText?.setText(R.string.reward_ad_failed_title)
                        rewardDialog?.setCancelable(true)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }


            }
        }
    }

    override fun onAdLoaded(adLoadedAd: RewardedInterstitialAd) {
        when (kind) {
            0 -> {
                Bundle().apply {
                    putString("label", "RewardedInterstitialDisconnect")
                    putString("detail", "WithoutVPN")
                }.let { AnalyticsLogger.logEvent("RewIntDisAdLoaded84.0", it) }
                (activity as DisConnectingActivity).apply {
                    rewardedInterstitialAd = adLoadedAd
                    // Passes kind 1 to DisconnectAdCallback, where the interstitial loader passes
                    // 0 for its ads.
                    adLoadedAd.fullScreenContentCallback = DisconnectAdCallback(this, 1)
                    startVpnConnect()
                }
            }
            else -> {

                (activity as MainActivity).apply {
                    // The ad is ignored once the reward dialog has been dismissed
                    if (rewardDialog != null && !rewardDialog!!.isShowing) {
                        // apply is inline, so this leaves onAdLoaded without logging or storing
                        // the ad. A null rewardDialog passes this check: the ad is stored, but the
                        // show condition below fails and cancel does nothing.
                        return
                    }
                    Bundle().apply {
                        putString("label", "RewardedInterstitialDisconnect")
                        putString("detail", "ByVPN")
                    }.let { AnalyticsLogger.logEvent("RewIntDisAdLoaded84.0", it) }
                    rewardedInterstitialAd = adLoadedAd
                    adLoadedAd.fullScreenContentCallback = FullScreenAdCallback(this, 2)
                    try {
                        if (rewardedInterstitialAd != null && rewardDialog != null && rewardDialog!!.isShowing) {
                            // MainActivity serves as both the Activity and the
                            // OnUserEarnedRewardListener that RewardedInterstitialAd.show takes.
                            rewardedInterstitialAd!!.show(this, this)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    // Runs whether show ran, was skipped or threw.
                    rewardDialog?.cancel()
                }

            }
        }
    }
}
