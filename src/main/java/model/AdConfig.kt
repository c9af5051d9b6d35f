/*
 * A plain mutable holder with no logic of its own: each ad unit id starts as null and each flag
 * and interval as false or 0, so a new instance describes no ad as configured or active.
 */
package model

/** Ad units and flags of the config, as ConfigApplier stores them. */
class AdConfig {
    var appId: String? = null
    var appOpenAdUnit: String? = null
    var appOpenActive: Boolean = false
    var appOpenInIran: Boolean = false
    /**
     * Banner-native slots 1 to 3 repeat one pattern (ad unit id, active flag, InIran flag), and
     * only the number suffix tells them apart.
     */
    var bannerNativeAdUnit1: String? = null
    var bannerNativeActive1: Boolean = false
    var bannerNative1InIran: Boolean = false
    var bannerNativeAdUnit2: String? = null
    var bannerNativeActive2: Boolean = false
    var bannerNative2InIran: Boolean = false
    var bannerNativeAdUnit3: String? = null
    var bannerNativeActive3: Boolean = false
    var bannerNative3InIran: Boolean = false
    /**
     * Down to intConActive, each reward or interstitial ad unit id is followed by its own active
     * flag.
     */
    var rewardAdUnit: String? = null
    var rewActive: Boolean = false
    var rewardInterstitialDisconnectAdUnit: String? = null
    var rewIntDisActive: Boolean = false
    var rewardInterstitialConnectAdUnit: String? = null
    var rewIntConActive: Boolean = false
    var interstitialDisconnectAdUnit: String? = null
    var intDisActive: Boolean = false
    var interstitialConnectAdUnit: String? = null
    var intConActive: Boolean = false
    var isGdprActive: Boolean = false
    var intSmartConActive: Boolean = false
    var intSmartDisconnectActive: Boolean = false
    var interstitialSmartConnectAdUnit: String? = null
    var interstitialSmartDisconnectAdUnit: String? = null
    var intSmartConInterval: Int = 0
    var intSmartDisconnectInterval: Int = 0
}
