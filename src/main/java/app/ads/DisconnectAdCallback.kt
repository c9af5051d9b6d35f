/*
 * Receives full-screen ad events on the disconnect screen and logs an analytics event for each
 * one. `kind` 0 means an interstitial, and any other value means a rewarded interstitial; the
 * choice decides the event names, the label, and which ad field on the activity is cleared. After
 * a dismissal or a failure to show, the matching ad reference is set to null and the activity
 * finishes, so the ad is never reused. Clicks, impressions and successful shows are only logged.
 */
package app.ads

import util.BundleUtil as Bundles

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity

class DisconnectAdCallback(
    val activity: DisConnectingActivity,
    val kind : Int
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        when(kind){0->{
            val bundle = Bundles.of("label", "InterstitialDisconnect", "detail", "WithoutVPN")
            AnalyticsLogger.logEvent("IntDisAdClicked84.0", bundle)
            }
        else->{
            val bundle = Bundles.of("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN")
            AnalyticsLogger.logEvent("RewIntDisAdClicked84.0", bundle)
            }
        }
    }

    /**
     * The activity finishes here whichever ad type was closed; the other field on the activity is
     * left as it is.
     */
    override fun onAdDismissedFullScreenContent() {

        when(kind){
            0 -> {
                val bundle = Bundles.of("label", "InterstitialDisconnect", "detail", "WithoutVPN")
                AnalyticsLogger.logEvent("IntDisAdDismissedFullScreenContent84.0", bundle)
                activity.interstitialAd = null
                activity.finish()
            }
            else -> {
                val bundle = Bundles.of("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN")
                AnalyticsLogger.logEvent("RewIntDisAdDismissedFullScreenContent84.0", bundle)
                activity.rewardedInterstitialAd = null
                activity.finish()
            }
        }
    }

    /**
     * The detail joins the error's domain, code and message after the "WithoutVPN - Error: "
     * prefix, so failures can be told apart in analytics.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {

        when(kind){
            0->{
                val detail = "WithoutVPN - Error: " +
                    AnalyticsLogger.adErrorText("domain: ", adError.domain, ", code: ", adError.code, ", message: ")
                        .append(adError.message).toString()
                val bundle = Bundles.of("label", "InterstitialDisconnect", "detail", detail)
                AnalyticsLogger.logEvent("IntDisAdFailedToShowFullScreenContent84.0", bundle)
                // Clearing the reference before finishing means a failed ad is never shown again
                // on this activity.
                activity.interstitialAd = null
                activity.finish()
            }
            else->{
                val detail = "WithoutVPN - Error: " +
                    AnalyticsLogger.adErrorText("domain: ", adError.domain, ", code: ", adError.code, ", message: ")
                        .append(adError.message).toString()
                val bundle = Bundles.of("label", "RewardedInterstitialDisconnect", "detail", detail)
                AnalyticsLogger.logEvent("RewIntDisAdFailedToShowFullScreenContent84.0", bundle)
                activity.rewardedInterstitialAd = null
                activity.finish()
            }

        }
    }

    /**
     * Only analytics; an impression changes no state on the activity.
     */
    override fun onAdImpression() {
        when(kind){
            0 -> {
                val bundle = Bundles.of("label", "InterstitialDisconnect", "detail", "WithoutVPN")
                AnalyticsLogger.logEvent("IntDisAdImpression84.0", bundle)
            }
            else -> {
                val bundle = Bundles.of("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN")
                AnalyticsLogger.logEvent("RewIntDisAdImpression84.0", bundle)
            }
        }
    }

    /**
     * Only logs here; the ad field is kept until the ad is dismissed or fails to show.
     */
    override fun onAdShowedFullScreenContent() {

        when(kind){
            0->{
                val bundle = Bundles.of("label", "InterstitialDisconnect", "detail", "WithoutVPN")
                AnalyticsLogger.logEvent("IntDisAdShowedFullScreenContent84.0", bundle)
            }else->{
            val bundle = Bundles.of("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN")
            AnalyticsLogger.logEvent("RewIntDisAdShowedFullScreenContent84.0", bundle)
        }
        }
    }
}
