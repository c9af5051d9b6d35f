/*
 * Describes the update block of the settings config: advertised version, a forced-update flag, and
 * update text in two variants.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class AppUpdateModelEntity(
    @SerializedName("appVersion")
    val appVersion: Float,
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean,
    @SerializedName("updateText")
    val updateText: String,
    @SerializedName("englishUpdateText")
    val englishUpdateText: String
)
