// Stand-in base for Google Mobile Ads' full-screen ads (interstitial, rewarded interstitial, app open):
// loading answers on the main looper, showing runs the full-screen callbacks in order.
package com.google.android.gms.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

abstract class FullScreenAd(val adUnitId: String) {
    @set:JvmName("assignFullScreenContentCallback")
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        fullScreenContentCallback = callback
    }

    /** Shows the ad once: showed, impression, [onShown] (e.g. the reward), then dismissed. */
    protected fun present(activity: Activity, onShown: () -> Unit) {
        main.post {
            val callback = fullScreenContentCallback
            if (shown) {
                callback?.onAdFailedToShowFullScreenContent(
                    AdError(1, "The ad has already been shown.", LoadAdError.ERROR_DOMAIN)
                )
                return@post
            }
            shown = true
            callback?.onAdShowedFullScreenContent()
            callback?.onAdImpression()
            onShown()
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        internal val main by lazy { Handler(Looper.getMainLooper()) }

        /** Answers [callback] on the main looper: an ad for a non-blank unit, a LoadAdError for a blank one. */
        internal fun <T> loadFor(adUnitId: String?, callback: AdLoadCallback<T>, make: (String) -> T) {
            main.post {
                val error = LoadAdError.forUnit(adUnitId)
                if (error != null) callback.onAdFailedToLoad(error) else callback.onAdLoaded(make(adUnitId!!))
            }
        }
    }
}
