/*
 * Takes the result of an interstitial ad load and passes it to the screen that asked for it,
 * chosen by kind. For kind 0 a DisConnectingActivity stores the ad or null and then calls
 * startVpnConnect, so the connection goes ahead either way. For any other kind a
 * SecondSplashActivity stores the ad in smartDisconnectAd and AdCache.smartAd together. Each
 * outcome is logged to AnalyticsLogger as a Bundle with a label and a detail.
 */
package app.ads

import androidx.appcompat.app.AppCompatActivity
import events.AdCache
import app.ads.interstitial.InterstitialShowCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import android.os.Bundle

/**
 * kind must match the concrete activity type: 0 needs a DisConnectingActivity and every other
 * value a SecondSplashActivity, or the as-casts below throw ClassCastException.
 */
class InterstitialLoadCallback(val activity: AppCompatActivity, val kind: Int) :
        InterstitialAdLoadCallback() {

    /**
     * Every branch ends with the stored ad reference set to null; only kind 0 goes on to start the
     * VPN connection.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (kind) {
            0 -> {
                val errorCaseMessage = "WithoutVPN - Error:" + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                Bundle().apply {
                    putString("label", "InterstitialDisconnect")
                    putString("detail", errorCaseMessage)
                }.let { AnalyticsLogger.logEvent("IntDisAdFailedToLoad84.0", it) }
                (activity as DisConnectingActivity).apply {
                    interstitialAd = null
                    startVpnConnect()
                }
            }
            else -> {
                (activity as SecondSplashActivity).apply {
                    // apply is inline, so this return leaves onAdFailedToLoad itself; with
                    // unusedFlag set the failure clears both references but is not logged.
                    if (unusedFlag) {
                        smartDisconnectAd = null
                        AdCache.smartAd = null
                        return
                    }
                    val errorCaseMessage = "ByVPN - Error: " + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
                    Bundle().apply {
                        putString("label", "Interstitial")
                        putString("detail", errorCaseMessage)
                    }.let { AnalyticsLogger.logEvent("SmartDisconnectAd Failed84.0", it) }

                    smartDisconnectAd = null
                    AdCache.smartAd = null

                }
            }
        }
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        when (kind) {
            0 -> {
                Bundle().apply {
                    putString("label", "InterstitialDisconnect")
                    putString("detail", "WithoutVPN")
                }.let { AnalyticsLogger.logEvent("IntDisAdLoaded84.0", it) }
                (activity as DisConnectingActivity).apply {
                    this.interstitialAd = interstitialAd
                    // The full-screen callback is attached before startVpnConnect is called, so it
                    // is already set on the stored ad when that call runs.
                    interstitialAd.fullScreenContentCallback = DisconnectAdCallback(this, 0)
                    startVpnConnect()
                }
            }
            else -> {
                (activity as SecondSplashActivity).apply {

                    // With unusedFlag set even a loaded ad is dropped: both references are nulled
                    // and the early return skips logging and storing it.
                    if (unusedFlag) {
                        smartDisconnectAd = null
                        AdCache.smartAd = null
                        return
                    }
                    Bundle().apply {
                        putString("label", "Interstitial")
                        putString("detail", "ByVPN")
                    }.let { AnalyticsLogger.logEvent("SmartDisconnectAd Loaded84.0", it) }

                    smartDisconnectAd = interstitialAd
                    interstitialAd.fullScreenContentCallback = InterstitialShowCallback(this, 0)
                    // The same ad is held both by the activity and in AdCache.smartAd. Every
                    // failure or unusedFlag path clears both together.
                    AdCache.smartAd = interstitialAd
                }
            }
        }
    }
}
