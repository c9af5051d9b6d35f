/*
 * Pairs a saved server's guid with its profile for the home list.
 */
package com.selrabex.jimbo2023.app.v2ray.dto

data class ServersCache(val guid: String, val profile: ProfileItem)
