package app.ads.interstitial

import android.os.Bundle
import com.selrabex.jimbo2023.app.utils.AppUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import events.AdCache
import events.AdEvent
import events.BusRegistry
import prefs.AppPreferences

/**
 * The smart ads' full-screen callback. kind 0: the smart disconnect ad kept in AdCache and shown from
 * the main screen; once it closes the smart connection is stopped and AdEvent published. kind 1: the
 * smart connect ad shown on the second splash, which moves on once it closes.
 */
class InterstitialShowCallback(private val activity: SecondSplashActivity, private val kind: Int) :
    FullScreenContentCallback() {

    private val label get() = if (kind == 0) "SmartDisconnectAd" else "SmartConnectAd"

    override fun onAdShowedFullScreenContent() {
        if (kind == 1) activity.adShown = true
        AnalyticsLogger.logEvent("$label Shown84.0", Bundle().apply {
            putString("label", "Interstitial")
            putString("detail", "ByVPN")
        })
    }

    override fun onAdDismissedFullScreenContent() = closed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        AnalyticsLogger.logEvent("$label FailedToShow84.0", Bundle().apply {
            putString("label", "Interstitial")
            putString("detail", "code: ${adError.code}, message: ${adError.message}")
        })
        closed()
    }

    private fun closed() {
        if (kind == 1) {
            activity.proceedToNextScreen()
            return
        }
        activity.smartDisconnectAd = null
        AdCache.smartAd = null
        AppPreferences.smartAdsScenario.setBoolean(false)
        AppUtils.sendToVpnService(activity.applicationContext, 4)
        BusRegistry.bus.onNext(AdEvent())
    }
}
