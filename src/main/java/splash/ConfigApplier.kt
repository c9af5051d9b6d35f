/*
 * Copies a fetched ConfigBundle into AppPreferences, then picks the splash screen's next step from
 * the stored values. applyConfig first writes the settings, ad and update sections field by field.
 * A second pass adds the smart-interstitial keys and rewrites several keys with fallbacks or
 * per-user rules, so the last write to each key decides its value. It then mirrors the resolved
 * DNS value into AppDataStore, sets the ad-loading mode and connection limit, and ends in a
 * decision tree. That tree takes exactly one exit: a call on the SplashActivity, or a switch to
 * SecondSplashActivity. The tree reads back what the earlier steps wrote, so those steps must stay
 * ahead of it.
 */
package splash

import android.content.Intent
import android.net.VpnService
import android.util.Log
import core.AppContext
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import storage.AppDataStore
import logging.ErrorLogger
import model.ConfigBundle
import prefs.AppPreferences

/**
 * Holds the activity to call back into and the single response to apply; ConfigFlowCollector
 * creates a fresh instance for each emitted response.
 */
class ConfigApplier(private val activity: SplashActivity, private val response: ConfigBundle) {

    fun applyConfig() {
        // First pass: each field is stored as received, without fallbacks; the keys that need a
        // fallback or a per-user rule are written again further down.
        response.let { config ->
            val appSettings = config.appSettings
            val adConfig = appSettings.adConfig
            val updateInfo = config.updateInfo

            val settings = config.settings
            AppPreferences.TELEGRAM_ADDRESS.setString(settings.telegramAddress)
            AppPreferences.INSTAGRAM_ADDRESS.setString(settings.instagramAddress)
            AppPreferences.YOUTUBE_ADDRESS.setString(settings.youtubeAddress)
            AppPreferences.GOOGLE_PLAY_LINK.setString(settings.googlePlayLink)
            AppPreferences.AUTO_CONNECT.setBoolean(settings.autoConnect)
            AppPreferences.EMAIL_ADDRESS.setString(settings.emailAddress)
            AppPreferences.POLICY_LINK.setString(settings.policyLink)
            AppPreferences.ABOUT_LINK.setString(settings.aboutLink)
            // Can be replaced with 380 by the version check near the end of applyConfig.
            AppPreferences.USER_CONNECTION_LIMIT.setInt(settings.userConnectionLimit)
            AppPreferences.CONNECT_DELAY.setInt(settings.connectDelay)
            AppPreferences.DIS_CONNECT_DELAY.setInt(settings.disConnectDelay)
            AppPreferences.USER_AUTO_HANDLER.setLong(settings.userAutoHandler)
            // Stored as received here; the DNS step below runs later, so its fallback for a null
            // value decides what DNS_SERVER finally holds.
            AppPreferences.DNS_SERVER.setString(settings.dnsServer)
            AppPreferences.AUTO_CONNECT_PING.setBoolean(settings.autoConnectPing)
            AppPreferences.CONNECTION_PING.setBoolean(settings.connectionPing)
            // Rewritten by the IS_IRANIAN_USER check further down, so this value lasts only for
            // users with that flag set.
            AppPreferences.CLICK_TO_CON.setBoolean(settings.clickToCon)
            AppPreferences.FOREIGN_SMART.setBoolean(settings.foreignSmart)
            AppPreferences.RESTART_TIME_LIMIT_ENABLED.setBoolean(settings.restartTimeLimitEnabled)
            AppPreferences.RESTART_TIME_LIMIT.setInt(settings.restartTimeLimit)
            // A missing delaySmart falls back to 350: null stores 350, while 500 stores 500.
            AppPreferences.DELAY_SMART.setInt(settings.delaySmart ?: 350)
            AppPreferences.SMART_SERVER.setString(settings.smartServer)
            AppPreferences.LOAD_SMART_TOGETHER.setBoolean(settings.loadSmartTogether)

            AppPreferences.SHOW_ADMOB_ADS.setBoolean(appSettings.showAdmobAds)
            AppPreferences.APP_ID.setString(adConfig.appId)
            AppPreferences.APP_OPEN_AD_UNIT.setString(adConfig.appOpenAdUnit)
            AppPreferences.APP_OPEN_ACTIVE.setBoolean(adConfig.appOpenActive)
            AppPreferences.APP_OPEN_IN_IRAN.setBoolean(adConfig.appOpenInIran)
            AppPreferences.BANNER_NATIVE_AD_UNIT_1.setString(adConfig.bannerNativeAdUnit1)
            AppPreferences.BANNER_NATIVE_ACTIVE_1.setBoolean(adConfig.bannerNativeActive1)
            AppPreferences.BANNER_NATIVE1_IN_IRAN.setBoolean(adConfig.bannerNative1InIran)
            AppPreferences.BANNER_NATIVE_AD_UNIT_2.setString(adConfig.bannerNativeAdUnit2)
            AppPreferences.BANNER_NATIVE_ACTIVE_2.setBoolean(adConfig.bannerNativeActive2)
            AppPreferences.BANNER_NATIVE2_IN_IRAN.setBoolean(adConfig.bannerNative2InIran)
            AppPreferences.BANNER_NATIVE_AD_UNIT_3.setString(adConfig.bannerNativeAdUnit3)
            AppPreferences.BANNER_NATIVE_ACTIVE_3.setBoolean(adConfig.bannerNativeActive3)
            AppPreferences.BANNER_NATIVE3_IN_IRAN.setBoolean(adConfig.bannerNative3InIran)
            AppPreferences.REWARD_AD_UNIT.setString(adConfig.rewardAdUnit)
            AppPreferences.REW_ACTIVE.setBoolean(adConfig.rewActive)
            AppPreferences.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.setString(
                adConfig.rewardInterstitialDisconnectAdUnit
            )
            AppPreferences.REW_INT_DIS_ACTIVE.setBoolean(adConfig.rewIntDisActive)
            AppPreferences.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.setString(
                adConfig.rewardInterstitialConnectAdUnit
            )
            AppPreferences.REW_INT_CON_ACTIVE.setBoolean(adConfig.rewIntConActive)
            AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.setString(
                adConfig.interstitialDisconnectAdUnit
            )
            AppPreferences.INT_DIS_ACTIVE.setBoolean(adConfig.intDisActive)
            AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.setString(adConfig.interstitialConnectAdUnit)
            AppPreferences.INT_CON_ACTIVE.setBoolean(adConfig.intConActive)
            AppPreferences.IS_GDPR_ACTIVE.setBoolean(adConfig.isGdprActive)

            AppPreferences.UPDATE_TEXT.setString(updateInfo.updateText)
            AppPreferences.ENGLISH_UPDATE_TEXT.setString(updateInfo.englishUpdateText)
        }

        // Second pass over response: the smart interstitial flags, units and intervals are written
        // for the first time here, and the decision tree at the end reads them back.
        AppPreferences.APP_OPEN_ACTIVE.setBoolean(response.appSettings.adConfig.appOpenActive)

        AppPreferences.APP_OPEN_IN_IRAN.setBoolean(response.appSettings.adConfig.appOpenInIran)
        AppPreferences.INT_SMART_CON_ACTIVE.setBoolean(response.appSettings.adConfig.intSmartConActive)
        AppPreferences.INT_SMART_DISCONNECT_ACTIVE.setBoolean(
            response.appSettings.adConfig.intSmartDisconnectActive
        )
        AppPreferences.INTERSTITIAL_SMART_CONNECT_AD_UNIT.setString(
            response.appSettings.adConfig.interstitialSmartConnectAdUnit
        )
        AppPreferences.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.setString(
            response.appSettings.adConfig.interstitialSmartDisconnectAdUnit
        )

        // These intervals are compared with APP_LAUNCH_COUNT below; an interval of 3 is met once
        // the count reaches 3.
        AppPreferences.INT_SMART_CON_INTERVAL.setInt(
            response.appSettings.adConfig.intSmartConInterval
        )
        AppPreferences.INT_SMART_DISCONNECT_INTERVAL.setInt(
            response.appSettings.adConfig.intSmartDisconnectInterval
        )

        // APP_VERSION and FORCE_UPDATE must be stored before the version check below reads them
        // back from preferences.
        AppPreferences.APP_VERSION.setFloat(response.updateInfo.appVersion)
        AppPreferences.FORCE_UPDATE.setBoolean(response.updateInfo.forceUpdate)
        // UPDATE_LINK receives the same googlePlayLink value that the first pass stored under
        // GOOGLE_PLAY_LINK.
        AppPreferences.UPDATE_LINK.setString(response.settings.googlePlayLink)
        AppPreferences.AUTO_CONNECT.setBoolean(response.settings.autoConnect)
        AppPreferences.CONNECTION_PING.setBoolean(response.settings.connectionPing)
        AppPreferences.AUTO_CONNECT_PING.setBoolean(response.settings.autoConnectPing)
        AppPreferences.LOAD_SMART_TOGETHER.setBoolean(response.settings.loadSmartTogether)
        // The flag comes from preferences, not from the response. Flagged users keep the server's
        // clickToCon value; every other user gets true.
        if (AppPreferences.IS_IRANIAN_USER.getBoolean()) {
            AppPreferences.CLICK_TO_CON.setBoolean(response.settings.clickToCon)
        } else {
            AppPreferences.CLICK_TO_CON.setBoolean(true)
        }
        // Only a non-null smartServer is written again here; the decision tree later tests
        // SMART_SERVER for null or empty.
        if (response.settings.smartServer != null) {
            AppPreferences.SMART_SERVER.setString(response.settings.smartServer)
        } else {
            AppContext.getInstance()
        }

        AppPreferences.FOREIGN_SMART.setBoolean(response.settings.foreignSmart)
        // A null dnsServer is replaced by a fixed fallback, so from here on DNS_SERVER holds
        // either the response's value or that fallback.
        if (response.settings.dnsServer != null) {
            AppPreferences.DNS_SERVER.setString(response.settings.dnsServer)
        } else {
            AppPreferences.DNS_SERVER.setString("8.8.8.8")
        }

        if (response.settings.delaySmart == null) {
            AppPreferences.DELAY_SMART.setInt(350)
        } else {
            // The !! is reached only in this branch, where delaySmart was just checked to be
            // non-null.
            AppPreferences.DELAY_SMART.setInt(response.settings.delaySmart!!)
        }
        AppPreferences.RESTART_TIME_LIMIT_ENABLED.setBoolean(response.settings.restartTimeLimitEnabled)
        AppPreferences.RESTART_TIME_LIMIT.setInt(response.settings.restartTimeLimit)
        // Mirrors DNS_SERVER into AppDataStore under pref_vpn_dns; it runs after the fallback
        // step, so the copy matches the resolved value.
        AppDataStore.preferences().putString(
            "pref_vpn_dns",
            AppPreferences.DNS_SERVER.getString()
        )

        // Decide whether ads are loaded through the VPN
        try {
            val loadAdsByVpn = response.settings.loadAdsByVpn
            val loadAdsByVpnForeign = response.settings.loadAdsByVpnForeign
            val loadAdsByVpnInIran = response.settings.loadAdsByVpnInIran
            // LOAD_ADS_BY_VPN is true when loadAdsByVpn is set, or when the flag for the user's
            // group is set. For example, a user without IS_IRANIAN_USER and with only
            // loadAdsByVpnInIran true gets false.
            if (loadAdsByVpn) {
                AppPreferences.LOAD_ADS_BY_VPN.setBoolean(true)
            } else if (AppPreferences.IS_IRANIAN_USER.getBoolean() && loadAdsByVpnInIran) {
                AppPreferences.LOAD_ADS_BY_VPN.setBoolean(true)
            } else if (!AppPreferences.IS_IRANIAN_USER.getBoolean() && loadAdsByVpnForeign) {
                AppPreferences.LOAD_ADS_BY_VPN.setBoolean(true)
            } else {
                AppPreferences.LOAD_ADS_BY_VPN.setBoolean(false)
            }
        } catch (e: Exception) {
            // A failure while reading the flags is logged, and LOAD_ADS_BY_VPN keeps whatever it
            // held before.
            ErrorLogger.logException(activity.TAG, "setupLoadAdsMode", e, "")
        }
        // With a stored version of 85.0 and FORCE_UPDATE true, the connection limit becomes 380. A
        // version of 84.0, or FORCE_UPDATE false, keeps the limit from the response.
        if ("84.0".toFloat() < AppPreferences.APP_VERSION.getFloat() && AppPreferences.FORCE_UPDATE.getBoolean() == true) {
            AppPreferences.USER_CONNECTION_LIMIT.setInt(380)
        }
        // On a first launch the counter is reset to 0 before the interval check reads it. An
        // interval of 0 is then met at once, while any interval above 0 is not.
        if (AppPreferences.IS_FIRST_TIME_LAUNCH.getBoolean()) {
            AppPreferences.APP_LAUNCH_COUNT.setInt(0)
        }
        // The smart path needs SMART_ACTIVE, at least one smart interstitial flag, at least one
        // non-null smart unit and a reached interval. Failing any of these ends in
        // showFinalProgress.
        if (AppPreferences.SMART_ACTIVE.getBoolean()) {
            when {
                AppPreferences.INT_SMART_CON_ACTIVE.getBoolean() || AppPreferences.INT_SMART_DISCONNECT_ACTIVE.getBoolean() -> {
                    if (AppPreferences.INTERSTITIAL_SMART_CONNECT_AD_UNIT.getString() != null || AppPreferences.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString() != null) {
                        when {
                            // Either interval is enough: a count of 4 with intervals 3 and 10
                            // passes on the first comparison.
                            AppPreferences.APP_LAUNCH_COUNT.getInt() >= AppPreferences.INT_SMART_CON_INTERVAL.getInt() || AppPreferences.APP_LAUNCH_COUNT.getInt() >= AppPreferences.INT_SMART_DISCONNECT_INTERVAL.getInt() -> {
                                when {
                                    AppPreferences.IS_IRANIAN_USER.getBoolean() -> {
                                        when {
                                            // VpnService.prepare returns null when the app already
                                            // holds VPN permission; without it, the activity shows
                                            // its permission dialog instead.
                                            VpnService.prepare(activity) == null -> {
                                                Log.d(
                                                    "SMART_SERVER",
                                                    "AppPreferences.smartServer = " + AppPreferences.SMART_SERVER.getString()
                                                )
                                                when {

                                                    // A non-empty SMART_SERVER hands control to
                                                    // loadSmartServer; a null or empty one falls through
                                                    // to SecondSplashActivity.
                                                    AppPreferences.SMART_SERVER.getString().isNullOrEmpty()
                                                        .not() -> {
                                                        activity.loadSmartServer()
                                                    }
                                                    else -> {
                                                        activity.startActivity(
                                                            Intent(
                                                                activity,
                                                                SecondSplashActivity::class.java
                                                            )
                                                        )
                                                        // Closes the splash after SecondSplashActivity is
                                                        // started, so going back does not return to it.
                                                        activity.finish()
                                                    }
                                                }
                                            }
                                            else -> {
                                                activity.showPermissionDialog()
                                            }
                                        }
                                    }
                                    // Reached only by users without IS_IRANIAN_USER. FOREIGN_SMART
                                    // sends them straight to SecondSplashActivity, with no VPN
                                    // permission or server check.
                                    AppPreferences.FOREIGN_SMART.getBoolean() -> {
                                        activity.startActivity(
                                            Intent(
                                                activity,
                                                SecondSplashActivity::class.java
                                            )
                                        )
                                        activity.finish()
                                    }
                                    else -> {
                                        AppContext.getInstance()
                                        activity.showFinalProgress()
                                    }
                                }
                            }
                            else -> {
                                AppContext.getInstance()
                                activity.showFinalProgress()
                            }
                        }
                    } else {
                        AppContext.getInstance()
                        activity.showFinalProgress()
                    }
                }
                else -> {
                    AppContext.getInstance()
                    activity.showFinalProgress()
                }
            }
        } else {
            // With SMART_ACTIVE false the whole smart path is skipped.
            AppContext.getInstance()
            activity.showFinalProgress()
        }
    }
}
