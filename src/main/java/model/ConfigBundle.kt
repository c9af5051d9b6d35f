package model

/** The backend config as the app keeps it: app settings, AdMob settings and update info. */
class ConfigBundle {
    var settings = ConfigSettings()
    var appSettings = AppSettings()
    var updateInfo = UpdateInfo()
}
