/*
 * Describes one server entry inside a location; ping arrives as a string rather than a number, so
 * any numeric use needs parsing first.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class ServerModelEntity(
    @SerializedName("name")
    val name: String,
    @SerializedName("ping")
    val ping: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("count")
    val count: Int,
    @SerializedName("ip")
    val ip: String,
    @SerializedName("address")
    val address: String
)
