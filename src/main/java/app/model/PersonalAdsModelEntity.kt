/*
 * Pairs a showAds flag with an ads object that may be null.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class PersonalAdsModelEntity(
    @SerializedName("showAds")
    val showAds: Boolean,
    @SerializedName("ads")
    val ads: AdsModelEntity?
)
