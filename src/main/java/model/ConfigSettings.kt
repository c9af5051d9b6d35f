/*
 * A mutable holder with no logic: strings start as null, flags as false and numbers as 0, so an
 * untouched instance has no links and every option off.
 */
package model

/** The app block of the config, under the names ConfigApplier stores. */
class ConfigSettings {
    var telegramAddress: String? = null
    var instagramAddress: String? = null
    var youtubeAddress: String? = null
    var googlePlayLink: String? = null
    var autoConnect = false
    var emailAddress: String? = null
    var policyLink: String? = null
    var aboutLink: String? = null
    var userConnectionLimit = 0
    var connectDelay = 0
    var disConnectDelay = 0
    var userAutoHandler = 0L
    var dnsServer: String? = null
    var autoConnectPing = false
    var connectionPing = false
    var clickToCon = false
    var foreignSmart = false
    var restartTimeLimitEnabled = false
    var restartTimeLimit = 0
    /**
     * delaySmart alone is a nullable Int, so unlike the other numbers it can tell an unset value
     * from 0.
     */
    var delaySmart: Int? = null
    var smartServer: String? = null
    var loadSmartTogether = false
    var loadAdsByVpn = false
    var loadAdsByVpnForeign = false
    var loadAdsByVpnInIran = false
}
