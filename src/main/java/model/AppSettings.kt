package model

/** The admob block: whether AdMob ads are shown, and their ad config. */
class AppSettings {
    var showAdmobAds = false
    var adConfig = AdConfig()
}
