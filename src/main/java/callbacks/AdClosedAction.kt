package callbacks

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity

/**
 * What runs once a full-screen ad over the splash has closed; kind 9 leaves for the main screen. The
 * splash stops listening first, so an ad loaded meanwhile is not shown again over a finishing splash.
 */
class AdClosedAction(private val activity: SplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 9 || activity.isFinishing) return
        activity.receiver?.let { LocalBroadcastManager.getInstance(activity).unregisterReceiver(it) }
        activity.finish()
        activity.startActivity(Intent(activity, MainActivity::class.java))
    }
}
