package com.selrabex.jimbo2023.app.v2ray.dto

/** Kind of a saved server: CUSTOM is a full JSON config run by the core as it is. */
enum class EConfigType {
    CUSTOM
}
