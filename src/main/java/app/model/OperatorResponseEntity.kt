/*
 * Response envelope that keeps data as a raw string; the JSON key statusCode fills status.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class OperatorResponseEntity(
    @SerializedName("data")
    val `data`: String,
    @SerializedName("statusCode")
    val status: Int,
    @SerializedName("message")
    val message: String?
)
