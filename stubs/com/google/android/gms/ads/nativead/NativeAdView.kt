// Stand-in for Google Mobile Ads' NativeAdView: the root of a native ad layout, holding its asset views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    private var heldNativeAd: NativeAd? = null
    val nativeAd: NativeAd? get() = heldNativeAd

    fun setNativeAd(ad: NativeAd) {
        heldNativeAd = ad
    }
}
