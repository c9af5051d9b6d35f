/*
 * Pairs an operator string with its list of locations, each holding its own servers.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class OperatorModelEntity(
    @SerializedName("operator")
    val `operator`: String,
    @SerializedName("countries")
    val countries: List<LocationModelEntity>
)
