// Stand-in for Google Mobile Ads' AppOpenAd: the ad shown while the app opens.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class AppOpenAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    /**
     * Displays nothing and is dismissed at once, not by the user.
     */
    fun show(activity: Activity) = present(activity) {}

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            FullScreenAd.loadFor(adUnitId, callback) { AppOpenAd(it) }
    }
}
