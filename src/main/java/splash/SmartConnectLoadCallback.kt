package splash

import android.os.Bundle
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import kotlin.jvm.internal.Ref

/**
 * The second splash's smart connect ad: a loaded ad is held for AdShowPoller to show; a failed load
 * ends the wait ([waitOver]), so the poller moves on at its next tick.
 */
class SmartConnectLoadCallback(
    private val activity: SecondSplashActivity,
    private val waitOver: Ref.BooleanRef,
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        AnalyticsLogger.logEvent("SmartConnectAd Loaded84.0", Bundle().apply {
            putString("label", "Interstitial")
            putString("detail", "ByVPN")
        })
        if (!activity.isFinishing) activity.smartConnectAd = interstitialAd
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        AnalyticsLogger.logEvent("SmartConnectAd Failed84.0", Bundle().apply {
            putString("label", "Interstitial")
            putString("detail", "ByVPN - Error: domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}")
        })
        activity.smartConnectAd = null
        waitOver.element = true
    }
}
