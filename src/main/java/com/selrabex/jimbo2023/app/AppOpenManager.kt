/*
 * Loads one app-open ad at a time and records when it arrived. fetchAd uses isLoadingAd as a
 * guard, so a call made while a load is running does nothing. The load callback clears that flag
 * on success and on failure. On success it stores the ad and its load time, then announces the ad
 * through App.sendAction.
 */
package com.selrabex.jimbo2023.app

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import prefs.AppPreferences
import java.util.Date

/**
 * Loads the app-open ad (APP_OPEN_AD_UNIT, when APP_OPEN_ACTIVE) and announces it with
 * "open-app-loaded"; the splash shows it while it is less than four hours old.
 */
class AppOpenManager(val application: App) {
    var appOpenAd: AppOpenAd? = null
    var isShowingAd = false
    var isLoadingAd = false
    /**
     * Epoch milliseconds of the last successful load; stays 0 until a load succeeds.
     */
    var loadTime: Long = 0

    fun fetchAd() {
        val adUnit = AppPreferences.APP_OPEN_AD_UNIT.getString()
        if (isLoadingAd || adUnit == null || !AppPreferences.APP_OPEN_ACTIVE.getBoolean()) return
        // The flag is set before load starts, so a second fetchAd cannot start a parallel load
        // while the callback is pending.
        isLoadingAd = true
        AppOpenAd.load(application, adUnit, AdManagerAdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoadingAd = false
                    loadTime = Date().time
                    Log.d(application.tag, "App-open ad loaded.")
                    application.sendAction("open-app-loaded")
                }

                // On failure appOpenAd keeps what it held before and nothing is broadcast; the
                // cleared flag lets a later fetchAd try again.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    isLoadingAd = false
                    Log.d(application.tag, "App-open ad failed to load: ${loadAdError.message}")
                }
            })
    }
}
