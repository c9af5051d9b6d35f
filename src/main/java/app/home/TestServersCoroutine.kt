/*
 * Asks V2RayTestService to test each cached server, sending one start request per server in list
 * order with extra key 7 and the server's guid as content. An empty list starts nothing.
 */
package app.home

import android.content.ComponentName
import android.content.Intent
import com.selrabex.jimbo2023.app.ui.home.MainViewModel
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import com.selrabex.jimbo2023.app.v2ray.service.V2RayTestService
import java.io.Serializable

class TestServersCoroutine(private val servers: MutableList<ServersCache>, val viewModel: MainViewModel) {
    suspend fun testServers() {
        for (server in servers) {
            val context = viewModel.getContext()
            val guid = server.guid
            try {
                val intent = Intent()
                intent.component = ComponentName(context, V2RayTestService::class.java)
                intent.putExtra("key", 7)
                // The cast makes putExtra use its Serializable overload rather than the String
                // one.
                intent.putExtra("content", guid as Serializable)
                // startService can throw; the catch below prints the trace and the loop moves on
                // to the next server.
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
