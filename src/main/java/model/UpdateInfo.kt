/*
 * Holds the config's update info; appVersion is a Float starting at 0f, and both texts start null.
 */
package model

class UpdateInfo {
    var appVersion = 0f
    var forceUpdate = false
    var updateText: String? = null
    var englishUpdateText: String? = null
}
