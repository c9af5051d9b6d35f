/*
 * Reacts to a successful consent-info update by choosing how the splash continues. A consent
 * status of 3 posts a DelayedRunnable on the main thread after 200 ms; any other status calls
 * postDelayedCheck on the activity.
 */
package splash

import com.google.android.ump.ConsentInformation
import android.os.Handler
import android.os.Looper
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import splashsteps.DelayedRunnable

class ConsentUpdateListener(private val activity: SplashActivity) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        if (activity.consentInformation.consentStatus == 3) {
            // Posting to the main looper runs the runnable on the UI thread, whichever thread
            // delivered the callback.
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
