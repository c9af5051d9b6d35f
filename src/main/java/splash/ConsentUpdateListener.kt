package splash

import a3.c_2
import android.os.Handler
import android.os.Looper
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity

class ConsentUpdateListener(private val activity: SplashActivity) : c_2 {
    override fun a() {
        // Status 3 schedules DelayedRunnable 200 ms later on the main thread. Any other status
        // uses the activity's own delayed check.
        if (activity.consentInformation.consentStatus == 3) {
            Handler(Looper.getMainLooper()).postDelayed(
                DelayedRunnable(
                    activity,
                    10
                ), 200
            )
        } else {
            activity.postDelayedCheck()
        }
    }
}
