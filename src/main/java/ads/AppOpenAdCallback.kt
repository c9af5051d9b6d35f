package ads

import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import com.selrabex.jimbo2023.app.AppOpenManager

/**
 * The app-open ad's full-screen callback: once the ad is closed it is dropped, isShowingAd is
 * cleared, the next one starts loading and [onClosed] runs. An ad that could not show is dropped
 * without a reload (the splash, still listening while it finishes, would be offered it again).
 */
class AppOpenAdCallback(private val manager: AppOpenManager, private val onClosed: Runnable) :
    FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        Log.d(manager.application.tag, "App-open ad shown.")
        AnalyticsLogger.logEvent("AppOpenAdShown84.0", Bundle().apply { putString("label", "AppOpen") })
    }

    override fun onAdDismissedFullScreenContent() {
        manager.appOpenAd = null
        manager.isShowingAd = false
        manager.fetchAd()
        onClosed.run()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        AnalyticsLogger.logEvent("AppOpenAdFailedToShow84.0", Bundle().apply {
            putString("label", "AppOpen")
            putString("detail", "code: ${adError.code}, message: ${adError.message}")
        })
        manager.appOpenAd = null
        manager.isShowingAd = false
        onClosed.run()
    }
}
