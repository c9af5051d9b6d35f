/*
 * Describes one location with its display name, flag URL, short name and the list of servers it
 * holds.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class LocationModelEntity(
    @SerializedName("name")
    val name: String,
    @SerializedName("flagUrl")
    val flagUrl: String,
    @SerializedName("briefName")
    val briefName: String,
    @SerializedName("servers")
    val servers: List<ServerModelEntity>
)
