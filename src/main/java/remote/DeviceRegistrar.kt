/*
 * Registers the device with the server by posting the stored device ID together with an FCM token,
 * sending JSON null for either value that is missing.
 */
package remote

import api.ApiService
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import prefs.AppPreferences

class DeviceRegistrar(val api: ApiService) {
    suspend fun registerDevice(fcmToken: String?): Result<Any?> {
        val deviceId = AppPreferences.UNIQUE_DEVICE_ID.getString()
        val body = JsonObject().apply {
            add("uniqueDeviceId", if (deviceId != null) JsonPrimitive(deviceId) else JsonNull.INSTANCE)
            add("fcmToken", if (fcmToken != null) JsonPrimitive(fcmToken) else JsonNull.INSTANCE)
        }
        return Result.success(api.registerDevice(body))
    }
}
