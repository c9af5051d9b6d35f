package splashsteps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import prefs.AppPreferences

/**
 * The splash's last steps. kind 0: the delayed check after the consent answer or resetSmartAds:
 * 100% and leave, unless an app-open ad is on screen (its closing action leaves); 9: leave for the
 * main screen, asking first for the notification permission where Android needs it (the answer
 * comes to ConsentCallback); 10: consent was obtained, the final progress goes on with it.
 */
class DelayedRunnable(private val activity: SplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            0 -> {
                if ((activity.application as? App)?.appOpenManager?.isShowingAd == true) return
                activity.binding?.progressText?.text = "100%"
                DelayedRunnable(activity, 9).run()
            }
            9 -> {
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    activity.permissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return
                }
                openMain(activity)
            }
            else -> {
                activity.consentStatus = 1
                activity.showFinalProgress()
            }
        }
    }

    companion object {
        /** Ends the first launch and replaces the splash with the main screen. */
        fun openMain(activity: SplashActivity) {
            AppPreferences.IS_FIRST_TIME_LAUNCH.setBoolean(false)
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }
    }
}
