package app.ads.interstitial

import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity

/** Runs when the question has been typed: types its answer in the same text view. */
class ShowAnswerAction(private val activity: SecondSplashActivity, private val qa: QAModel) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        SecondSplashActivity.animateTextTyping(activity, activity.binding.tvQuestion, qa.answer)
    }
}
