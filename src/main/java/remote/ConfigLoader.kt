/*
 * Fetches the remote configuration and copies it field by field into the app's own models, and
 * separately registers the stored device ID with the server. App options go into ConfigSettings,
 * ad units and the admob enabled flag into AdConfig inside AppSettings, and update details into
 * UpdateInfo, all gathered in one ConfigBundle. Both suspend methods only ever return
 * Result.success, so errors from the ApiService call come out as thrown exceptions.
 */
package remote

import api.ApiService
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import local.LocalDataSource
import mapper.ConfigRepository
import model.AdConfig
import model.AppSettings
import model.ConfigBundle
import model.ConfigSettings
import model.UpdateInfo
import prefs.AppPreferences

class ConfigLoader(val api: ApiService, localDataSource: LocalDataSource, val configRepository: ConfigRepository) {
    suspend fun fetchConfig(): Result<ConfigBundle> {
        val response = api.getConfig()
        // The !! turns a response without data into a NullPointerException thrown out of
        // fetchConfig, not a failed Result.
        val data = response.data!!
        val appData = data.app
        val admobData = data.admob
        val adsData = admobData.ads
        val updateData = data.appUpdate

        // Some fields are renamed on the way in, e.g. afbvpn becomes loadAdsByVpn and
        // clickToContinue becomes clickToCon; values are copied as they are, with no defaults or
        // checks.
        val settings = ConfigSettings().apply {
            userConnectionLimit = appData.UserConnectionLimit
            telegramAddress = appData.telegram
            instagramAddress = appData.instagram
            youtubeAddress = appData.youtube
            googlePlayLink = appData.googlePlayLink
            autoConnect = appData.autoConnect
            emailAddress = appData.email
            policyLink = appData.policyLink
            aboutLink = appData.aboutLink
            loadAdsByVpn = appData.afbvpn
            loadAdsByVpnInIran = appData.afbvpnir
            loadAdsByVpnForeign = appData.afbvpnfor
            connectDelay = appData.connectDelay
            disConnectDelay = appData.disconnectDelay
            userAutoHandler = appData.autoConnectHandlerTime
            autoConnectPing = appData.autoConnectPing
            connectionPing = appData.connectionPing
            dnsServer = appData.dnsServer
            clickToCon = appData.clickToContinue
            foreignSmart = appData.foreignSmart
            restartTimeLimitEnabled = appData.restartTimeLimitEnabled
            restartTimeLimit = appData.restartTimeLimit
            delaySmart = appData.delaySmart
            smartServer = appData.smartServer
            loadSmartTogether = appData.loadSmartTogether
        }

        // Ad-unit IDs, their active flags and the InIran flags are copied one to one, so a unit
        // marked inactive still keeps its ID.
        val adConfig = AdConfig().apply {
            isGdprActive = adsData.isGdprActive
            interstitialSmartConnectAdUnit = adsData.interstitialSmartConnectAdUnit
            intSmartConActive = adsData.intSmartConActive
            interstitialSmartDisconnectAdUnit = adsData.interstitialSmartDisconnectAdUnit
            intSmartConInterval = adsData.intSmartConInterval
            intSmartDisconnectInterval = adsData.intSmartDisconnectInterval
            interstitialConnectAdUnit = adsData.interstitialConnectAdUnit
            intConActive = adsData.intConActive
            interstitialDisconnectAdUnit = adsData.interstitialDisconnectAdUnit
            intDisActive = adsData.intDisActive
            rewardInterstitialConnectAdUnit = adsData.rewardInterstitialConnectAdUnit
            rewIntConActive = adsData.rewIntConActive
            rewardInterstitialDisconnectAdUnit = adsData.rewardInterstitialDisconnectAdUnit
            rewIntDisActive = adsData.rewIntDisActive
            rewardAdUnit = adsData.rewardAdUnit
            rewActive = adsData.rewActive
            bannerNativeAdUnit1 = adsData.bannerNativeAdUnit1
            bannerNativeActive1 = adsData.bannerNativeActive1
            bannerNative1InIran = adsData.bannerNative1InIran
            bannerNativeAdUnit2 = adsData.bannerNativeAdUnit2
            bannerNativeActive2 = adsData.bannerNativeActive2
            bannerNative2InIran = adsData.bannerNative2InIran
            bannerNativeAdUnit3 = adsData.bannerNativeAdUnit3
            bannerNativeActive3 = adsData.bannerNativeActive3
            bannerNative3InIran = adsData.bannerNative3InIran
            appOpenAdUnit = adsData.appOpenAdUnit
            appOpenActive = adsData.appOpenActive
            appOpenInIran = adsData.appOpenInIran
            intSmartDisconnectActive = adsData.intSmartDisconnectActive
            appId = adsData.appId
        }

        // Pairs the ad config with the admob-level enabled flag, and both end up under
        // ConfigBundle.appSettings.
        val admobSettings = AppSettings().apply {
            showAdmobAds = admobData.enabled
            // The this qualifier is needed because the local adConfig shadows the property;
            // without it the line would try to reassign the local val and fail to compile.
            this.adConfig = adConfig
        }

        val updateInfo = UpdateInfo().apply {
            appVersion = updateData.appVersion
            forceUpdate = updateData.forceUpdate
            updateText = updateData.updateText
            englishUpdateText = updateData.englishUpdateText
        }

        // The same shadowing applies to settings and updateInfo, while appSettings needs no
        // qualifier because the local is named admobSettings.
        return Result.success(ConfigBundle().apply {
            this.settings = settings
            appSettings = admobSettings
            this.updateInfo = updateInfo
        })
    }

    /**
     * Posts the stored device ID as uniqueDeviceId; if none is stored, the field is sent as JSON
     * null instead of being left out.
     */
    suspend fun registerUniqueDevice(): Result<Any?> {
        val deviceId = AppPreferences.UNIQUE_DEVICE_ID.getString()
        val body = JsonObject().apply {
            add("uniqueDeviceId", if (deviceId != null) JsonPrimitive(deviceId) else JsonNull.INSTANCE)
        }
        // Whatever the API returns is wrapped as success; a failed call leaves this function as an
        // exception.
        return Result.success(api.registerUniqueDevice(body))
    }
}
