package navigation

import android.content.Intent
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import prefs.AppPreferences

/** Leaves the second splash (kind 1): the first launch is over and the main screen replaces it. */
class ProceedRunnable(private val activity: SecondSplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 1 || activity.isFinishing || activity.isDestroyed) return
        AppPreferences.IS_FIRST_TIME_LAUNCH.setBoolean(false)
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}
