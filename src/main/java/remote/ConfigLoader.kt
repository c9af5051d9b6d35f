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
import preferences.AppPreferences

class ConfigLoader(val api: ApiService, localDataSource: LocalDataSource, val configRepository: ConfigRepository) {
    suspend fun fetchConfig(): Result<ConfigBundle> {
        val response = api.getConfig()
        // Throws if the response has no data, so the fetch then fails with an exception rather
        // than a failed Result.
        val data = response.data!!
        val appData = data.app
        val admobData = data.admob
        // Ad unit settings are nested under the admob block, not at the top level.
        val adsData = admobData.ads
        val updateData = data.appUpdate

        // Fields are copied one by one, so a new response field needs its own line here to reach
        // ConfigSettings.
        val settings = ConfigSettings().apply {
            id = appData.id
            telegram = appData.telegram
            instagram = appData.instagram
            youtube = appData.youtube
            googlePlayLink = appData.googlePlayLink
            showRate = appData.showRate
            email = appData.email
            policyLink = appData.policyLink
            aboutLink = appData.aboutLink
            showBanner = appData.showBanner
            showInterstitial = appData.showInterstitial
            showRewarded = appData.showRewarded
            adInterval = appData.adInterval
            adLimit = appData.adLimit
            cacheTime = appData.cacheTime
            forceUpdate = appData.forceUpdate
            enableVpn = appData.enableVpn
            vpnServer = appData.vpnServer
            showAppOpen = appData.showAppOpen
            showNative = appData.showNative
            isMaintenance = appData.isMaintenance
            maxRetries = appData.maxRetries
            version = appData.version
            privacy = appData.privacy
            hideAds = appData.hideAds
        }

        val adConfig = AdConfig().apply {
            adEnabled = adsData.adEnabled
            appKey = adsData.appKey
            adActive = adsData.adActive
            adSecret = adsData.adSecret
            timeout = adsData.timeout
            retryCount = adsData.retryCount
            intCon = adsData.intCon
            intConEnabled = adsData.intConEnabled
            intDis = adsData.intDis
            intDisEnabled = adsData.intDisEnabled
            rewIntCon = adsData.rewIntCon
            rewIntConEnabled = adsData.rewIntConEnabled
            rewIntDis = adsData.rewIntDis
            rewIntDisEnabled = adsData.rewIntDisEnabled
            rew = adsData.rew
            rewEnabled = adsData.rewEnabled
            bannerNative1 = adsData.bannerNative1
            banner1Clickable = adsData.banner1Clickable
            banner1Visible = adsData.banner1Visible
            bannerNative2 = adsData.bannerNative2
            banner2Enabled = adsData.banner2Enabled
            banner2Visible = adsData.banner2Visible
            bannerNative3 = adsData.bannerNative3
            banner3Enabled = adsData.banner3Enabled
            banner3Visible = adsData.banner3Visible
            appOpen = adsData.appOpen
            appOpenEnabled = adsData.appOpenEnabled
            appOpenVisible = adsData.appOpenVisible
            appOpenClick = adsData.appOpenClick
            IDApp = adsData.IDApp
        }

        // Pairs the ad config with the admob-level enabled flag, and both end up under
        // ConfigBundle.app.
        val admobSettings = AppSettings().apply {
            enabled = admobData.enabled
            this.adConfig = adConfig
        }

        val updateInfo = UpdateInfo().apply {
            updateVersion = updateData.updateVersion
            required = updateData.required
            updateText = updateData.updateText
            englishUpdateText = updateData.englishUpdateText
        }

        // Reaching this point always gives success, because every failure above is thrown as an
        // exception.
        return Result.success(ConfigBundle().apply {
            this.settings = settings
            app = admobSettings
            update = updateInfo
        })
    }

    suspend fun registerUniqueDevice(): Result<Any?> {
        val deviceId = AppPreferences.UNIQUE_DEVICE_ID.getString()
        val body = JsonObject().apply {
            // Sends only the device ID, as JSON null when none is stored, while
            // DeviceRegistrar.registerDevice also sends a token.
            add("uniqueDeviceId", if (deviceId != null) JsonPrimitive(deviceId) else JsonNull.INSTANCE)
        }
        return Result.success(api.registerUniqueDevice(body))
    }
}
