// Stand-in for Google Mobile Ads' MobileAds: initialisation of the ad SDK, which completes at once here.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener? = null) {
        isInitialized = true
        listener?.onInitializationComplete(InitializationStatus(mapOf("stand-in" to "ready")))
    }
}
