/*
 * Envelope carrying a nullable settings config as data, with the JSON key statusCode mapped to
 * status.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class SettingsConfigResponseEntity(
    @SerializedName("data")
    val data: SettingsConfigModelEntity?,
    @SerializedName("statusCode")
    val status: Int,
    @SerializedName("message")
    val message: String?
)
