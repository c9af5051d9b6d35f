package app.model

import com.google.gson.annotations.SerializedName

data class TokenResponseEntity(
    @SerializedName("data")
    val data: String?,
    @SerializedName("statusCode")
    val status: Int,
    @SerializedName("message")
    val message: String?
)
