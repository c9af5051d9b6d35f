/*
 * Reacts to the outcome of an interstitial load started from ConnectingActivity. On success it
 * stores the ad on the activity, attaches an InterstitialAdListener built with 0 or 1, logs an
 * analytics event and calls showPingResult. On failure it clears the activity's ad reference, logs
 * the error domain, code and message, and moves the activity on without an ad. On failure the
 * branches also differ in how they continue: action 0 calls onPingMeasured, while other actions
 * set connected to true and then call showPingResult.
 */
package app.ads

import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.ConnectingActivity

/**
 * Interstitial load callback of [ConnectingActivity].
 * Action 0 reports its events as "ByVPN", any other action as "WithOutVPN".
 */
class ConnectingInterstitialLoadCallback(
    private val activity: ConnectingActivity,
    private val action: Int
) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        when (action) {
            0 -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "ByVPN")
                }
                AnalyticsLogger.logEvent("IntConAdLoaded84.0", bundle)

                // The activity keeps the loaded ad, and the listener is set before showPingResult,
                // so it is already in place if that call shows the ad.
                activity.interstitialAd = interstitialAd
                interstitialAd.fullScreenContentCallback =
                    InterstitialAdListener(activity, 0)
                activity.showPingResult()


                Log.d("TCC", "3")
            }

            else -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "WithOutVPN")
                }
                AnalyticsLogger.logEvent("IntConAdLoaded84.0", bundle)
                activity.interstitialAd = interstitialAd
                // Every non-zero action passes 1 to the listener, so the listener treats all of
                // them the same way.
                interstitialAd.fullScreenContentCallback =
                    InterstitialAdListener(activity, 1)
                activity.showPingResult()
                Log.d("TCC", "5")
            }
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        when (action) {
            0 -> {
                val errorMessage = "ByVPN - Error: domain: ${error.domain}, code: ${error.code}, message: ${error.message}"

                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", errorMessage)
                }

                AnalyticsLogger.logEvent("IntConAdFailedToLoad84.0", bundle)


                // Setting null means the activity has no ad to show for this attempt, and this
                // branch continues through onPingMeasured instead of showPingResult.
                activity.interstitialAd = null
                activity.onPingMeasured()
            }

            else -> {

                val errorMessage = "WithOutVPN - Error:" +
                        "domain: ${error.domain}, " +
                        "code: ${error.code}, " +
                        "message: ${error.message
                        }"




                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", errorMessage)
                }


                AnalyticsLogger.logEvent("IntConAdFailedToLoad84.0", bundle)

                activity.interstitialAd = null
                // The connected flag is set before showPingResult, so that call already sees it as
                // true even though no ad loaded.
                activity.connected = true
                activity.showPingResult()
                Log.d("TCC", "4")
            }
        }
    }
}
