/*
 * Reacts to full-screen ad events for three flows chosen by adType: 0 is the connect interstitial,
 * 1 the disconnect interstitial, and any other value the rewarded interstitial. Every event writes
 * an analytics entry. Dismissal and failure to show also clear the activity's reference to that
 * ad. For the two interstitial flows they also close the waiting dialog and move the UI to the
 * connected or disconnected state. InterstitialLoadCallback attaches instances of type 0 or 1 once
 * an ad has loaded.
 */
package app.home

import android.os.Bundle
import com.selrabex.jimbo2023.app.utils.AppUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import util.BundleUtil

class FullScreenAdCallback(private val activity: MainActivity, private val adType: Int) : FullScreenContentCallback() {

    override fun onAdClicked() {
        when (adType) {
            0 -> AnalyticsLogger.logEvent("IntConAdClicked84.0", BundleUtil.create("label", "Interstitial", "detail","ByVPN"))
            1 -> AnalyticsLogger.logEvent("IntDisAdClicked84.0", BundleUtil.create("label", "InterstitialDisconnect", "detail","ByVPN"))
            else -> AnalyticsLogger.logEvent("RewIntDisAdClicked84.0", BundleUtil.create("label", "RewardedInterstitialDisconnect", "detail","ByVPN"))
        }
    }

    /**
     * Dismissal is where each flow resumes after the user closes the ad, so the connect branch
     * dismisses the connecting dialog and refreshes the reward button before it switches to the
     * connected state.
     */
    override fun onAdDismissedFullScreenContent() {
        when (adType) {
            0 -> {
                AnalyticsLogger.logEvent("IntConAdDismissedFullScreenContent84.0",
                    BundleUtil.create("label", "Interstitial", "detail","ByVPN"))
                // Codes that should execute after the interstitial is dismissed
                activity.interstitialConnectAd = null
                MainActivity.dismissDialog(activity.connectingDialog)

                activity.updateRewardButtonVisibility()
                activity.changeUiStateToConnected()
            }

            1 -> {
                AnalyticsLogger.logEvent("IntDisAdDismissedFullScreenContent84.0",
                    BundleUtil.create("label", "InterstitialDisconnect", "detail","ByVPN"))
                // Codes that should execute after the interstitial is dismissed
                activity.interstitialDisconnectAd = null
                MainActivity.dismissDialog(activity.pingDialog)

                activity.changeUiStateToDisConnected()
                // The disconnect ad is counted as shown here, on dismissal, while the connect ad
                // is counted in onAdShowedFullScreenContent and the rewarded one when it is shown.
                AppUtils.logAdShown(activity, "disconnect")
            }

            else -> {
                AnalyticsLogger.logEvent("RewIntDisAdDismissedFullScreenContent84.0",
                    BundleUtil.create("label", "RewardedInterstitialDisconnect", "detail","ByVPN"))
                // The rewarded flow only drops its ad reference; it touches no dialog or UI state.
                activity.rewardedInterstitialAd = null
            }
        }
    }

    /**
     * A failed show finishes each flow as a dismissal would, so connect or disconnect still
     * reaches its UI state without the ad. Unlike dismissal, AppUtils.logAdShown is not called.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (adType) {
            0 -> {
                AnalyticsLogger.logEvent("IntConAdFailedToShowFullScreenContent84.0",
                    BundleUtil.create("label", "Interstitial", "detail","ByVPN - Error: ${"domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"}"))
                activity.interstitialConnectAd = null
                MainActivity.dismissDialog(activity.connectingDialog)

                activity.updateRewardButtonVisibility()
                activity.changeUiStateToConnected()
            }

            1 -> {
                AnalyticsLogger.logEvent("IntDisAdFailedToShowFullScreenContent84.0",
                    BundleUtil.create("label", "InterstitialDisconnect", "detail","ByVPN - Error:${"domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"}"))
                activity.interstitialDisconnectAd = null
                MainActivity.dismissDialog(activity.pingDialog)
                activity.changeUiStateToDisConnected()
            }

            else -> {
                AnalyticsLogger.logEvent("RewIntDisAdFailedToShowFullScreenContent84.0",
                    BundleUtil.create("label", "RewardedInterstitialDisconnect", "detail","ByVPN - Error : ${"domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"}"))
                activity.rewardedInterstitialAd = null
            }
        }
    }

    override fun onAdImpression() {
        when (adType) {
            0 -> AnalyticsLogger.logEvent("IntConAdImpression84.0", BundleUtil.create("label", "Interstitial", "detail","ByVPN"))
            1 -> AnalyticsLogger.logEvent("IntDisAdImpression84.0", BundleUtil.create("label", "InterstitialDisconnect", "detail","ByVPN"))
            else -> AnalyticsLogger.logEvent("RewIntDisAdImpression84.0", BundleUtil.create("label", "RewardedInterstitialDisconnect", "detail","ByVPN"))
        }
    }

    /**
     * The connect flow drops its dialog as soon as the ad covers the screen: the connecting dialog
     * is dismissed, its field is cleared and the connect ad is counted as shown. The disconnect
     * flow only logs here.
     */
    override fun onAdShowedFullScreenContent() {
        when (adType) {
            0 -> {
                AnalyticsLogger.logEvent("IntConAdShowedFullScreenContent84.0", BundleUtil.create("label", "Interstitial", "detail","ByVPN"))
                // Codes that should execute once the interstitial is shown
                MainActivity.dismissDialog(activity.connectingDialog)
                // With the field null, later checks such as connectingDialog?.isShowing in
                // InterstitialLoadCallback treat the dialog as gone.
                activity.connectingDialog = null
                AppUtils.logAdShown(activity, "connect")
            }

            1 -> {
                AnalyticsLogger.logEvent("IntDisAdShowedFullScreenContent84.0",
                    BundleUtil.create("label", "InterstitialDisconnect", "detail","ByVPN"))
            }

            else -> {
                // The rewarded ad is counted as shown before its analytics event is logged. Its
                // bundle is built inline with the same label and detail keys the other branches
                // pass to BundleUtil.create.
                AppUtils.logAdShown(activity, "reward")
                AnalyticsLogger.logEvent("RewIntDisAdShowedFullScreenContent84.0",
                    Bundle().apply {
                        putString("label", "RewardedInterstitialDisconnect")
                        putString("detail","ByVPN")
                    }
                )
            }
        }
    }

}
