/*
 * Reports each lifecycle event of a native banner ad to AnalyticsLogger and changes nothing else.
 * Every callback builds a Bundle with label "NativeBanner" and a detail string, then logs it under
 * an event name starting with NatDisDialog; only the load failure fills detail, the others send an
 * empty string.
 */
package app.ads

import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger

/**
 * Keeps no fields, so the logged events cannot tell apart different ads that share this listener.
 */
class NativeBannerAdListener : AdListener() {
    override fun onAdClicked() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdClicked84.0", it) }
    }

    override fun onAdClosed() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdClosed84.0", it) }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // For domain D, code 3 and message M the detail reads "domain: D, code: 3, message: M".
        val errorCaseMessage = "" + "domain: ${loadAdError.domain}, code: ${loadAdError.code}, message: ${loadAdError.message}"
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", errorCaseMessage)
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdFailedToLoad84.0", it) }
    }

    override fun onAdImpression() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdImpression84.0", it) }
    }

    override fun onAdLoaded() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdLoaded84.0", it) }
    }

    override fun onAdOpened() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdOpened84.0", it) }
    }

    override fun onAdSwipeGestureClicked() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { AnalyticsLogger.logEvent("NatDisDialogAdSwipeGestureClicked84.0", it) }
    }


}
