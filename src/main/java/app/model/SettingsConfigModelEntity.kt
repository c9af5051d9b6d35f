/*
 * Root of the settings config, nesting the app, admob and appUpdate blocks; all three are declared
 * non-null.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class SettingsConfigModelEntity(
    @SerializedName("app")
    val app: AppModelEntity,
    @SerializedName("admob")
    val admob: AdmobModelEntity,
    @SerializedName("appUpdate")
    val appUpdate: AppUpdateModelEntity
)
