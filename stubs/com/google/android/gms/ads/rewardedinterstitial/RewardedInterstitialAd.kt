// Stand-in for Google Mobile Ads' RewardedInterstitialAd: like the interstitial, and its show grants a reward.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

class RewardedInterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    /**
     * Fixed at one "reward" here; the SDK takes amount and type from the ad unit's settings.
     */
    val rewardItem: RewardItem = object : RewardItem {
        override val amount = 1
        override val type = "reward"
    }

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        present(activity) { listener.onUserEarnedReward(rewardItem) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) =
            FullScreenAd.loadFor(adUnitId, callback) { RewardedInterstitialAd(it) }
    }
}
