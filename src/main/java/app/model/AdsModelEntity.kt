package app.model

import com.google.gson.annotations.SerializedName

/**
 * Ad units and their flags; the ...InIran flags apply to Iranian users.
 */
data class AdsModelEntity(
    @SerializedName("appId")
    val appId: String?,
    @SerializedName("appOpenAdUnit")
    val appOpenAdUnit: String?,
    @SerializedName("appOpenActive")
    val appOpenActive: Boolean,
    @SerializedName("appOpenInIran")
    val appOpenInIran: Boolean,
    @SerializedName("bannerNativeAdUnit1")
    val bannerNativeAdUnit1: String?,
    @SerializedName("bannerNativeActive1")
    val bannerNativeActive1: Boolean,
    @SerializedName("bannerNative1InIran")
    val bannerNative1InIran: Boolean,
    @SerializedName("bannerNativeAdUnit2")
    val bannerNativeAdUnit2: String?,
    @SerializedName("bannerNativeActive2")
    val bannerNativeActive2: Boolean,
    @SerializedName("bannerNative2InIran")
    val bannerNative2InIran: Boolean,
    @SerializedName("bannerNativeAdUnit3")
    val bannerNativeAdUnit3: String?,
    @SerializedName("bannerNativeActive3")
    val bannerNativeActive3: Boolean,
    @SerializedName("bannerNative3InIran")
    val bannerNative3InIran: Boolean,
    @SerializedName("rewardAdUnit")
    val rewardAdUnit: String?,
    @SerializedName("rewActive")
    val rewActive: Boolean,
    @SerializedName("rewardInterstitialDisconnectAdUnit")
    val rewardInterstitialDisconnectAdUnit: String?,
    @SerializedName("rewIntDisActive")
    val rewIntDisActive: Boolean,
    @SerializedName("rewardInterstitialConnectAdUnit")
    val rewardInterstitialConnectAdUnit: String?,
    @SerializedName("rewIntConActive")
    val rewIntConActive: Boolean,
    @SerializedName("interstitialDisconnectAdUnit")
    val interstitialDisconnectAdUnit: String?,
    @SerializedName("intDisActive")
    val intDisActive: Boolean,
    @SerializedName("interstitialConnectAdUnit")
    val interstitialConnectAdUnit: String?,
    @SerializedName("intConActive")
    val intConActive: Boolean,
    @SerializedName("isGdprActive")
    val isGdprActive: Boolean,
    @SerializedName("intSmartConActive")
    val intSmartConActive: Boolean,
    @SerializedName("intSmartDisconnectActive")
    val intSmartDisconnectActive: Boolean,
    @SerializedName("interstitialSmartConnectAdUnit")
    val interstitialSmartConnectAdUnit: String?,
    @SerializedName("interstitialSmartDisconnectAdUnit")
    val interstitialSmartDisconnectAdUnit: String?,
    @SerializedName("intSmartConInterval")
    val intSmartConInterval: Int,
    @SerializedName("intSmartDisconnectInterval")
    val intSmartDisconnectInterval: Int
)
