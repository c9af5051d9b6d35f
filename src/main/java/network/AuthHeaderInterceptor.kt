/*
 * Adds fixed app-identity headers, the stored device ID, the device manufacturer and model, a
 * value from ApiModule.doENC and the system HTTP agent to every outgoing request, then forwards it
 * down the OkHttp chain.
 */
package network

import com.selrabex.jimbo2023.data.remote.di.ApiModule
import core.AppContext
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response
import prefs.AppPreferences

class AuthHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        builder.addHeader("Authorization", "ApiKey YOUR_API_KEY")
        builder.addHeader("appApiKey", "YOUR_APP_API_KEY")
        builder.addHeader("appVersionCode", "1430")
        builder.addHeader("appVersionName", "84.0")
        // The !! throws a NullPointerException inside the interceptor if no device ID is stored
        // yet, so the ID must be saved before the first request.
        builder.addHeader("uniqueDeviceID", AppPreferences.UNIQUE_DEVICE_ID.getString()!!)
        builder.addHeader("manufacturer", android.os.Build.MANUFACTURER)
        builder.addHeader("model", android.os.Build.MODEL)
        builder.addHeader("package", "vpn.livevpn.vpnable.gem")
        var encrypted = ApiModule.seed
        // A new random UUID is passed in each time, so this header's input differs on every
        // request.
        builder.addHeader("qwer", ApiModule.doENC(
            UUID.randomUUID().toString(),
            AppContext.get().getApplicationInfo().dataDir + "/lock.file"
        ))
        builder.addHeader("userAgent", System.getProperty("http.agent")!!)
        return chain.proceed(builder.build())
    }
}
