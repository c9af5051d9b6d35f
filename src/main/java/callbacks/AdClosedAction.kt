package callbacks

import android.content.Intent
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity

/** What runs once a full-screen ad over the splash has closed; kind 9 leaves for the main screen. */
class AdClosedAction(private val activity: SplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 9 || activity.isFinishing) return
        activity.finish()
        activity.startActivity(Intent(activity, MainActivity::class.java))
    }
}
