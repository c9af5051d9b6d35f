package local

import android.content.Context
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import model.ConfigBundle

/** Keeps the last config fetched from the backend on the device. */
class LocalDataSource @Inject constructor(@ApplicationContext private val context: Context) {
    fun saveConfig(config: ConfigBundle) {
        context.getSharedPreferences("settings_config", Context.MODE_PRIVATE).edit()
            .putString("config", Gson().toJson(config)).apply()
    }
}
