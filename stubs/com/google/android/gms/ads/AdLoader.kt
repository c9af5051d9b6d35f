// Stand-in for Google Mobile Ads' AdLoader: loads a native ad on the main looper; a blank unit id fails.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        FullScreenAd.main.post {
            isLoading = false
            val error = LoadAdError.forUnit(adUnitId)
            if (error != null) {
                adListener?.onAdFailedToLoad(error)
            } else {
                nativeListener?.onNativeAdLoaded(NativeAd(adUnitId))
                adListener?.onAdLoaded()
                // Unlike the SDK, which reports an impression once the ad is recorded as shown,
                // this stub reports one on load.
                adListener?.onAdImpression()
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeListener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(adUnitId, nativeListener, adListener)
    }
}
