package app.ads.interstitial

import android.os.Handler
import android.os.Looper
import app.home.MainDeferredTask
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import kotlin.jvm.internal.Ref

/**
 * Runs every 3 s off the main thread while the second splash waits for its smart connect ad. Once the
 * ad is loaded it is shown (on the main thread; its callback moves on when it closes); when the wait
 * is over (no ad to wait for, a failed load, or [MAX_WAIT_MS] passed) the splash moves on.
 */
class AdShowPoller(
    private val shouldPoll: Ref.BooleanRef,
    private val activity: SecondSplashActivity,
    private val currentAd: Ref.ObjectRef<InterstitialAd?>,
    private val waitOver: Ref.BooleanRef,
) : Runnable {
    private var started = false

    override fun run() {
        if (!shouldPoll.element || activity.isFinishing) return
        val main = Handler(Looper.getMainLooper())
        if (!started) {
            started = true
            main.postDelayed(MainDeferredTask(2, activity, waitOver), MAX_WAIT_MS)
        }
        val ad = activity.smartConnectAd
        if (ad != null && !activity.adShown) {
            shouldPoll.element = false
            currentAd.element = ad
            main.post {
                ad.fullScreenContentCallback = InterstitialShowCallback(activity, 1)
                ad.show(activity)
            }
        } else if (waitOver.element) {
            shouldPoll.element = false
            activity.proceedToNextScreen()
        }
    }

    companion object {
        const val MAX_WAIT_MS = 12000L
    }
}
