package app.home

import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.data.remote.di.ApiEntryPoint
import dagger.hilt.android.EntryPointAccessors
import prefs.AppPreferences
import remote.DeviceRegistrar

/** Registers the device with its FCM token at the backend, then keeps the token in FCM_TOKEN. */
class SendTokenBlock(private val activity: MainActivity, private val token: String) {
    suspend operator fun invoke() {
        val api = EntryPointAccessors.fromApplication(activity.applicationContext, ApiEntryPoint::class.java).apiService()
        DeviceRegistrar(api).registerDevice(token)
        AppPreferences.FCM_TOKEN.setString(token)
    }
}
