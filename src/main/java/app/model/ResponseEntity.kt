/*
 * Envelope for the location list, where the JSON key statusCode fills status. The data list and
 * the three flags are nullable, so absent keys read as null.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class ResponseEntity(
    @SerializedName("data")
    val data: List<LocationModelEntity>?,
    @SerializedName("statusCode")
    val status: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("isBlocked")
    val isBlocked: Boolean?,
    @SerializedName("isIranianUser")
    val isIranianUser: Boolean?,
    @SerializedName("smartActive")
    val smartActive: Boolean?
)
