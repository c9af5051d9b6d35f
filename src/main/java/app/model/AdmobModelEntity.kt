package app.model

import com.google.gson.annotations.SerializedName

data class AdmobModelEntity(
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("ads")
    val ads: AdsModelEntity
)
