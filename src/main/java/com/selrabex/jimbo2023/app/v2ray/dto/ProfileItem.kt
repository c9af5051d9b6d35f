package com.selrabex.jimbo2023.app.v2ray.dto

/** A saved server as the server list shows it; its full config is stored apart under its guid. */
class ProfileItem(@JvmField val configType: EConfigType) {
    @JvmField var remarks: String = ""
    @JvmField var server: String? = null
    @JvmField var serverPort: String? = null
    @JvmField var subscriptionId: String = ""

    fun setRemarks(value: String) { remarks = value }
    fun setServer(value: String?) { server = value }
    fun setServerPort(value: String?) { serverPort = value }
    fun setSubscriptionId(value: String) { subscriptionId = value }

    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType)
    }
}
