package com.selrabex.jimbo2023.app.v2ray.dto

import com.google.gson.annotations.SerializedName

/** The parts of a full JSON config that the app reads (Gson fills the fields). */
class V2rayConfig {
    @SerializedName("remarks")
    private val remarks: String? = null
    @SerializedName("outbounds")
    private val outbounds: List<OutboundBean>? = null

    fun getRemarks(): String? = remarks

    /** The first outbound that goes to a server (not freedom, blackhole or dns). */
    fun getProxyOutbound(): OutboundBean? =
        outbounds?.firstOrNull { it.protocol !in listOf("freedom", "blackhole", "dns") }

    class OutboundBean {
        @SerializedName("protocol")
        val protocol: String? = null
        @SerializedName("settings")
        private val settings: Settings? = null

        private fun first(): ServerBean? = settings?.vnext?.firstOrNull() ?: settings?.servers?.firstOrNull()

        fun getServerAddress(): String? = first()?.address

        fun getServerPort(): Int? = first()?.port
    }

    class Settings {
        @SerializedName("vnext")
        val vnext: List<ServerBean>? = null
        @SerializedName("servers")
        val servers: List<ServerBean>? = null
    }

    class ServerBean {
        @SerializedName("address")
        val address: String? = null
        @SerializedName("port")
        val port: Int? = null
    }
}
