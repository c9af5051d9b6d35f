package splashsteps

import android.content.Intent
import com.google.android.ump.ConsentRequestParameters
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import splash.ConsentUpdateListener

/**
 * The splash steps posted on the main looper. kind 0: the smart server's VPN has been started, the
 * second splash takes over; 1: showFinalProgress found the consent answer still pending 5 s ago: the
 * splash leaves if it has come meanwhile, else consent is asked again (a failure ends through the
 * error path); 2: after resetSmartAds, the delayed check; 4: the smart server is saved, its VPN
 * starts.
 */
class SplashStep(private val activity: SplashActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        when (kind) {
            0 -> {
                activity.startActivity(Intent(activity, SecondSplashActivity::class.java))
                activity.finish()
            }
            1 -> {
                if (activity.consentStatus == 1) {
                    activity.binding?.progressText?.text = "100%"
                    DelayedRunnable(activity, 9).run()
                } else {
                    activity.consentInformation.requestConsentInfoUpdate(
                        activity,
                        ConsentRequestParameters.Builder().build(),
                        ConsentUpdateListener(activity),
                    ) {
                        // Still no consent info: the splash ends through the error path.
                        ConsentCallback(activity).onConsentInfoUpdateFailure(it)
                        activity.showFinalProgress()
                    }
                }
            }
            2 -> activity.postDelayedCheck()
            else -> activity.startV2Ray()
        }
    }
}
