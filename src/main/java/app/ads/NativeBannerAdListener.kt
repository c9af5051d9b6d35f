package app.ads

import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/**
 * Each lifecycle event is only logged under the "NativeBanner" label. The listener keeps no state
 * and touches no UI.
 */
class NativeBannerAdListener : AdListener() {
    override fun onAdClicked() {
        Bundle().apply {
            putString("label", "NativeBanner")
            // Events other than a load failure always send an empty detail.
            putString("detail", "")
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdClicked84.0", it) }
    }

    override fun onAdClosed() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdClosed84.0", it) }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // The empty prefix keeps the same "domain, code, message" form as the other load
        // callbacks, without a VPN-state tag.
        val errorCaseMessage = "" + "domain: ${loadAdError.domain}, code: ${loadAdError.code}, message: ${loadAdError.message}"
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", errorCaseMessage)
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdFailedToLoad84.0", it) }
    }

    override fun onAdImpression() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdImpression84.0", it) }
    }

    override fun onAdLoaded() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdLoaded84.0", it) }
    }

    override fun onAdOpened() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdOpened84.0", it) }
    }

    override fun onAdSwipeGestureClicked() {
        Bundle().apply {
            putString("label", "NativeBanner")
            putString("detail", "")
        }.let { com.google.android.gms.ads.nonagon.signalgeneration.a_2.w("NatDisDialogAdSwipeGestureClicked84.0", it) }
    }


}
