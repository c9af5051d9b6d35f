/*
 * Shows a themed splash screen that types out a randomly chosen question. Depending on preference
 * flags, it then either moves straight on to the next screen or first runs an interstitial ad
 * flow. startSmartConnectFlow may preload the disconnect ad and requests the connect ad. It then
 * polls with AdShowPoller every 3 seconds through a wait flag that it shares by reference with the
 * load callback. proceedToNextScreen and onPause both cancel that poller and shut down its
 * scheduler. onPause also finishes the activity, but only once the flow has started.
 */
package com.selrabex.jimbo2023.app.ui.secondsplash

import androidx.appcompat.app.AppCompatActivity
import app.ads.InterstitialLoadCallback
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import animators.AnimationEndListener
import bindings.ActivitySecondSplashBinding
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.splash.SplashViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlin.jvm.internal.Ref
import navigation.ProceedRunnable
import prefs.AppPreferences
import prefs.AppPreferences.APP_LAUNCH_COUNT
import prefs.AppPreferences.FOREIGN_SMART
import prefs.AppPreferences.INTERSTITIAL_SMART_CONNECT_AD_UNIT
import prefs.AppPreferences.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT
import prefs.AppPreferences.INT_SMART_CON_ACTIVE
import prefs.AppPreferences.INT_SMART_CON_INTERVAL
import prefs.AppPreferences.INT_SMART_DISCONNECT_ACTIVE
import prefs.AppPreferences.INT_SMART_DISCONNECT_INTERVAL
import prefs.AppPreferences.IS_FIRST_TIME_LAUNCH
import prefs.AppPreferences.IS_IRANIAN_USER
import prefs.AppPreferences.LOAD_SMART_TOGETHER
import prefs.AppPreferences.SMART_ACTIVE
import prefs.AppPreferences.smartAdsScenario
import app.ads.interstitial.AdShowPoller
import app.ads.interstitial.QAModel
import app.ads.interstitial.ShowAnswerAction
import splash.SmartConnectLoadCallback
import app.ads.interstitial.TypewriterUpdateListener
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@AndroidEntryPoint(AppCompatActivity::class)
class SecondSplashActivity : Hilt_SecondSplashActivity() {

    companion object {
        const val DEFAULT_FLAG: Int = 0
        /**
         * Animates an integer from 0 to the text length, and TypewriterUpdateListener receives
         * each value. showAnswerAction, which may be null, goes to the end listener. Example: a
         * 12-character question runs for 333 × 12 = 3996 ms.
         */
        fun animateTextTyping(
            activity: SecondSplashActivity,
            textView: TextView,
            fullText: String,
            showAnswerAction: ShowAnswerAction? = null
        ) {
            if (fullText.isEmpty()) return // Avoid animating empty text

            val animator = ValueAnimator.ofInt(0, fullText.length)
            val baseDurationPerChar = 333L
            val totalDuration = baseDurationPerChar * fullText.length

            // Set the total duration for the animation
            animator.duration = totalDuration
            animator.repeatCount = 0 // no loops

            animator.addUpdateListener(TypewriterUpdateListener(fullText, textView, 0))

            // Add listener for animation end
            animator.addListener(AnimationEndListener(showAnswerAction, 2))

            // A ValueAnimator must start on a thread with a Looper; here the caller is onCreate on
            // the main thread.
            animator.start()
        }
    }

    /**
     * Starts true and turns false only in startSmartConnectFlow. So onPause tears the flow down
     * only after that flow has begun, and sets the flag back so the teardown runs once.
     */
    var isPaused: Boolean = true
    val TAG: String = "SecondSplashActivity"
    private val splashViewModel: SplashViewModel by viewModels()
    lateinit var binding: ActivitySecondSplashBinding

    var adShown: Boolean = false
    var unusedFlag: Boolean = false
    /**
     * A non-null ad in either field stops a new load request for its unit. proceedToNextScreen
     * clears smartConnectAd.
     */
    var smartConnectAd: InterstitialAd? = null
    var smartDisconnectAd: InterstitialAd? = null
    /**
     * Both stay null until startSmartConnectFlow runs, so the null-checked calls in onPause and
     * proceedToNextScreen do nothing before then.
     */
    var adScheduleTask: ScheduledFuture<*>? = null
    var adScheduler: ScheduledExecutorService? = null

    /**
     * Requests the disconnect interstitial only when a unit is configured, the feature is on and
     * the launch count has reached the interval. It also skips the request while an ad is already
     * held. Example: with interval 5, a launch count of 4 skips the request and a count of 5
     * loads. The result is handled by InterstitialLoadCallback.
     */
    fun loadSmartDisconnectAd() {
        val adUnit: String? = INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.string

        if (adUnit != null
            && INT_SMART_DISCONNECT_ACTIVE.boolean
            && AppPreferences.APP_LAUNCH_COUNT.int >= INT_SMART_DISCONNECT_INTERVAL.int
        ) {
            val adRequest = AdManagerAdRequest.Builder().build()
            // Reads the preference again instead of reusing adUnit; the !! depends on it still
            // being non-null.
            val adUnitId = INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.string!!

            if (smartDisconnectAd == null) {
                InterstitialAd.load(
                    this,
                    adUnitId,
                    adRequest,
                    InterstitialLoadCallback(this, 1)
                )
            }
        }
    }

    /**
     * The first check repeats the conditions inside loadSmartDisconnectAd and adds
     * LOAD_SMART_TOGETHER. So the disconnect ad is loaded here only when that flag is on.
     */
    fun startSmartConnectFlow() {
        if (LOAD_SMART_TOGETHER.boolean
            && INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.string != null
            && INT_SMART_DISCONNECT_ACTIVE.boolean
            && APP_LAUNCH_COUNT.int >= INT_SMART_DISCONNECT_INTERVAL.int
        ) {
            loadSmartDisconnectAd()
        }

        // Marks the flow as started, so a later onPause cancels the poller and finishes the
        // activity.
        isPaused = false

        try {
            // waitOver is shared by reference with the load callback and the poller. The
            // order matters: first launch clears the flag even if the two checks above set it.
            // Example: with interval 3 and launch count 3, the flag is set here, yet the load
            // check below still passes because it uses >=.
            var waitOver = Ref.BooleanRef()

            // Example: with connect ads disabled, the flag is true, unless this is the first
            // launch, where the last check sets it back to false.
            if (!INT_SMART_CON_ACTIVE.boolean)
                waitOver.element = true
            if (APP_LAUNCH_COUNT.int <= INT_SMART_CON_INTERVAL.int)
                waitOver.element = true
            if (IS_FIRST_TIME_LAUNCH.boolean)
                waitOver.element = false

            val adUnit = INTERSTITIAL_SMART_CONNECT_AD_UNIT.string

            // Loads only when the interval is reached or on the first launch. If an ad is already
            // held, the wait ends at once. If these conditions fail, no load callback is created
            // here, and the flag keeps the value set above.
            if (adUnit != null
                && INT_SMART_CON_ACTIVE.boolean
                && (APP_LAUNCH_COUNT.int >= INT_SMART_CON_INTERVAL.int || IS_FIRST_TIME_LAUNCH.boolean)
            ) {
                val adRequest = AdManagerAdRequest.Builder().build()
                val adUnitId = INTERSTITIAL_SMART_CONNECT_AD_UNIT.string!!

                if (smartConnectAd == null) {
                    InterstitialAd.load(
                        this,
                        adUnitId,
                        adRequest,
                        SmartConnectLoadCallback(this, waitOver)
                    )
                } else {
                    waitOver.element = true
                }
            }

            // These are passed by reference like waitOver, so a change made in one poller run is
            // seen by the next run and by this activity.
            var shouldPoll = Ref.BooleanRef().apply { element = true }
            var currentAd = Ref.ObjectRef<InterstitialAd?>()
            // A new single-thread scheduler is created per call, so the poller runs off the main
            // thread; it is shut down where the poller is cancelled.
            val scheduler: ScheduledExecutorService =
                Executors.newSingleThreadScheduledExecutor()
            adScheduler = scheduler

            // Runs the poller right away and then every 3 seconds
            adScheduleTask = scheduler.scheduleAtFixedRate(
                AdShowPoller(shouldPoll, this, currentAd, waitOver),
                0, 3, TimeUnit.SECONDS
            )
        }
        catch (e: Exception) {
            // Any exception while setting up the flow turns SMART_ACTIVE off and moves on instead
            // of waiting for an ad.
            SMART_ACTIVE.boolean = false
            proceedToNextScreen()
        }
    }

    /**
     * Opens the link with a VIEW intent in a new task. Each matching prefix pins one app package,
     * and a link with no matching prefix has no package set, so the system picks the handler. If
     * the pinned app is missing, ActivityNotFoundException leads to one retry with the package
     * cleared. Other failures are printed and ignored.
     */
    fun openLink(link: String) {
        var intent: Intent
        try {
            intent = Intent("android.intent.action.VIEW", Uri.parse(link))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)


            // The order of checks matters: this prefix also starts with http, so testing it after
            // the http branch would never reach it.
            if(link.startsWith("https://instagram.com"))
                intent.setPackage("com.instagram.android")
            else if (link.startsWith("http") || link.startsWith("googlechrome"))
                intent.setPackage("com.android.chrome")
            else if (link.startsWith("market"))
                intent.setPackage("com.android.vending")

        } catch (npe: NullPointerException) {
            npe.printStackTrace()
            return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            this.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            try {
                // Clearing the package lets any app that can handle the URI open it.
                intent.setPackage(null)
                this.startActivity(intent)
            } catch (npe: NullPointerException) {
                npe.printStackTrace()
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e2: Exception) {
            try {
                e2.printStackTrace()
            } catch (npe2: NullPointerException) {
                npe2.printStackTrace()
            } catch (e3: Exception) {
                e3.printStackTrace()
            }
        }
    }

    /**
     * Inflates the layout by hand and checks five views in order. The root is used as both
     * rootView and clMain in the binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_second_splash, null, DEFAULT_FLAG != 0)
        // Id of the view that is checked next, reported if it is missing
        var missingId = R.id.iv_splash
        val splashImage = AppUtils.findView(view, R.id.iv_splash) as ImageView?
        if (splashImage != null) {
            missingId = R.id.cl_content
            val mainContentLayout = AppUtils.findView(view, R.id.cl_content) as ConstraintLayout?
            if (mainContentLayout != null) {
                missingId = R.id.lottie_view
                val animationView = AppUtils.findView(view, R.id.lottie_view) as LottieAnimationView?
                if (animationView != null) {
                    val topLayout = view as ConstraintLayout
                    missingId = R.id.tv_title
                    val title = AppUtils.findView(view, R.id.tv_title) as TextView?
                    if (title != null) {
                        missingId = R.id.tv_question
                        val question = AppUtils.findView(view, R.id.tv_question) as TextView?
                        if (question != null) {
                            val secondSplashBinding = ActivitySecondSplashBinding()
                            secondSplashBinding.rootView = topLayout
                            secondSplashBinding.ivSplash = splashImage
                            secondSplashBinding.clContent = mainContentLayout
                            secondSplashBinding.lottieView = animationView
                            secondSplashBinding.clMain = topLayout
                            secondSplashBinding.tvTitle = title
                            secondSplashBinding.tvQuestion = question
                            this.binding = secondSplashBinding

                            setContentView(binding.rootView)

                            // Colors, background, animation file and image are set in code rather
                            // than in the layout.
                            topLayout.setBackgroundColor(this.getColor(R.color.amber_8))
                            mainContentLayout.setBackgroundResource(R.drawable.shape_splash_wings)

                            val contentColor = this.getColor(R.color.amber_3)
                            question.setTextColor(contentColor);
                            title.setTextColor(this.getColor(R.color.amber_3));
                            animationView.setAnimation("second_splash_anim_gem.json")
                            splashImage.setImageResource(R.drawable.ic_ups)

                            // Three question/answer pairs come from string resources, and one is
                            // picked at random on each creation.
                            val question1 = this.getString(R.string.who_that_are)
                            val answer1 = this.getString(R.string.you_guess)
                            val qa1 = QAModel()
                            qa1.question = question1
                            qa1.answer = answer1

                            val question2 = this.getString(R.string.who_are_these)
                            val answer2 = this.getString(R.string.its_guess_is_yours)
                            val qa2 = QAModel()
                            qa2.question = question2
                            qa2.answer = answer2

                            val question3 = this.getString(R.string.who_are_we)
                            val answer3 = this.getString(R.string.its_us)
                            val qa3 = QAModel()
                            qa3.question = question3
                            qa3.answer = answer3

                            // Pick one question/answer pair at random
                            val qa = listOf(qa1, qa2, qa3).random()

                            // Set initial text and animate
                            val qaTextView: TextView = binding.tvQuestion
                            // The typing animation starts before the ad flow below, so both run at
                            // the same time. The chosen pair reaches the end listener through
                            // ShowAnswerAction.
                            animateTextTyping(this, qaTextView, qa.question, ShowAnswerAction(this, qa))

                            // The ad flow runs when IS_IRANIAN_USER is set, or otherwise when
                            // FOREIGN_SMART is set. With neither flag set, the screen moves on at
                            // once.
                            if (IS_IRANIAN_USER.boolean) {
                                startSmartConnectFlow()
                            } else {
                                if(FOREIGN_SMART.boolean) {
                                    startSmartConnectFlow()
                                } else {
                                    proceedToNextScreen()
                                }
                            }
                            return
                        }
                    }
                }
            }
        }
        // Reached only after a failed check, so missingId names the first missing view.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroy() {
        super.onDestroy()
        // binding is lateinit, so this block relies on onCreate having assigned it.
        with(binding) {
            lottieView.cancelAnimation()
            tvQuestion.animation = null
            tvTitle.animation = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs only once the ad flow has started. Leaving the screen mid-flow cancels the poller
        // with interruption, shuts down the scheduler and finishes the activity, rather than
        // resuming later.
        if (!isPaused) {
            SMART_ACTIVE.boolean = false
            SMART_ACTIVE.boolean = false
            isPaused = true
            adScheduleTask?.let {
                if (!it.isCancelled)
                    it.cancel(true)
            }
            adScheduler?.shutdown()
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive full-screen flags are applied again on each focus gain, and only when
        // IS_IRANIAN_USER is set.
        if (IS_IRANIAN_USER.boolean && hasFocus) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Stops the poller and its scheduler, drops the held connect ad and sets smartAdsScenario
     * before moving on.
     */
    fun proceedToNextScreen() {
        adScheduleTask?.takeIf { !it.isCancelled }?.cancel(true)
        adScheduler?.shutdown()
        smartConnectAd = null
        smartAdsScenario.boolean = true

        if (SMART_ACTIVE.boolean)
            SMART_ACTIVE.boolean = false

        // Posting to the main looper runs the next step on the main thread, whichever thread calls
        // this method, after a 200 ms delay.
        Handler(Looper.getMainLooper()).postDelayed(ProceedRunnable(this, 1), 200L)
    }
}
