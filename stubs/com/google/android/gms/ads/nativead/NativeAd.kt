// Stand-in for Google Mobile Ads' NativeAd: a loaded native ad with plain text assets and no video.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.MediaContent

class NativeAd internal constructor(adUnitId: String) {
    /**
     * Every asset is fixed in this stub; the SDK fills them from the served ad.
     */
    val headline: String? = "Stand-in ad"
    val body: String? = "Native ad served for unit $adUnitId"
    val callToAction: String? = "Open"
    val advertiser: String? = "Stand-in advertiser"
    val icon: Image? = null
    val price: String? = null
    val store: String? = null
    val starRating: Double? = null
    var mediaContent: MediaContent? = MediaContent()
        private set
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
        mediaContent = null
    }

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
