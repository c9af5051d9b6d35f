package storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import core.AppContext
import java.util.UUID

/**
 * The saved servers (guid list, each server's profile and full config, the selected guid) and
 * the VPN settings, kept in SharedPreferences.
 */
object AppDataStore {
    private const val SERVERS_FILE = "servers"
    private const val SETTINGS_FILE = "settings"
    private const val KEY_SERVER_LIST = "server_list"
    private const val KEY_SELECTED_SERVER = "selected_server"
    private const val PROFILE_PREFIX = "profile_"
    private const val CONFIG_PREFIX = "config_"
    private val gson = Gson()

    private fun servers(): SharedPreferences =
        AppContext.get().getSharedPreferences(SERVERS_FILE, Context.MODE_PRIVATE)

    /** The settings read by the VPN side (e.g. "pref_vpn_dns", "cache_subscription_id"). */
    @JvmStatic
    fun getPreferences(): SharedPreferences =
        AppContext.get().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)

    /** Writes to the same settings; each put is saved at once. */
    @JvmStatic
    fun preferences(): Writer = Writer

    object Writer {
        fun putString(key: String, value: String?): Writer {
            getPreferences().edit().putString(key, value).apply()
            return this
        }
    }

    /** The guids of the saved servers, newest first. */
    @JvmStatic
    fun getServerList(): MutableList<String> {
        val json = servers().getString(KEY_SERVER_LIST, null) ?: return mutableListOf()
        return gson.fromJson(json, object : TypeToken<MutableList<String>>() {}.type)
    }

    /** Stores the guids in the given order. */
    @JvmStatic
    fun saveServerGuids(guids: List<String>) {
        servers().edit().putString(KEY_SERVER_LIST, gson.toJson(guids)).apply()
    }

    /** Saves a new server at the head of the list and returns its guid; the first one becomes selected. */
    @JvmStatic
    fun saveServer(profile: ProfileItem): String {
        val guid = UUID.randomUUID().toString().replace("-", "")
        servers().edit().putString(PROFILE_PREFIX + guid, gson.toJson(profile)).apply()
        val list = getServerList()
        list.add(0, guid)
        saveServerGuids(list)
        if (getSelectedServer().isNullOrEmpty()) setSelectedServer(guid)
        return guid
    }

    @JvmStatic
    fun getServer(guid: String): ProfileItem? =
        servers().getString(PROFILE_PREFIX + guid, null)?.let { gson.fromJson(it, ProfileItem::class.java) }

    /** Keeps the full JSON config of server [guid]. */
    @JvmStatic
    fun saveServerConfig(guid: String, config: String) {
        servers().edit().putString(CONFIG_PREFIX + guid, config).apply()
    }

    @JvmStatic
    fun getServerConfig(guid: String): String? = servers().getString(CONFIG_PREFIX + guid, null)

    @JvmStatic
    fun setSelectedServer(guid: String) {
        servers().edit().putString(KEY_SELECTED_SERVER, guid).apply()
    }

    @JvmStatic
    fun getSelectedServer(): String? = servers().getString(KEY_SELECTED_SERVER, null)

    /**
     * A new server was chosen on the server screen: the previous selection is dropped, so the
     * server saved for the new choice becomes the selected one.
     */
    @JvmStatic
    fun onServerSelected() {
        servers().edit().remove(KEY_SELECTED_SERVER).apply()
    }
}
