package app.home

import android.net.Uri
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import kotlinx.coroutines.CoroutineScope
import logging.ErrorLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * Resolves a server given by address instead of a full JSON config into that config and applies it
 * as the selected server, which the connect that follows (MainDelayedAction 2) starts. An address
 * is a vless:// or trojan:// share link, or a http(s) URL serving the config. Runs on IO.
 */
class ServerAddressTask(
    private val activity: MainActivity,
    private val address: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.provideViewModel().applyConfig(resolve(address))
        } catch (e: Exception) {
            ErrorLogger.logError(activity.logTag, "ServerAddressTask", e, address)
        }
    }

    companion object {
        /** The full JSON config of a share link (socks inbound on 10808, the link's outbound, freedom). */
        fun resolve(address: String): String {
            if (address.startsWith("http://") || address.startsWith("https://")) {
                return OkHttpClient().newCall(Request.Builder().url(address).build()).execute().use {
                    if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code}")
                    it.body.string()
                }
            }
            val link = Uri.parse(address)
            val protocol = link.scheme ?: throw IllegalArgumentException("not a server address")
            val server = JSONObject().put("address", link.host).put("port", link.port)
            val settings = when (protocol) {
                "vless" -> JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray()
                    .put(JSONObject().put("id", link.userInfo).put("encryption", link.getQueryParameter("encryption") ?: "none")))))
                "trojan" -> JSONObject().put("servers", JSONArray().put(server.put("password", link.userInfo)))
                else -> throw IllegalArgumentException("unsupported link $protocol")
            }
            val stream = JSONObject().put("network", link.getQueryParameter("type") ?: "tcp")
                .put("security", link.getQueryParameter("security") ?: "none")
            return JSONObject()
                .put("inbounds", JSONArray().put(JSONObject().put("tag", "socks").put("port", 10808)
                    .put("listen", "127.0.0.1").put("protocol", "socks").put("settings", JSONObject().put("udp", true))))
                .put("outbounds", JSONArray()
                    .put(JSONObject().put("tag", "proxy").put("protocol", protocol).put("settings", settings).put("streamSettings", stream))
                    .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject())))
                .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", JSONArray()))
                .put("remarks", link.fragment ?: "${link.host}:${link.port}")
                .toString()
        }
    }
}
