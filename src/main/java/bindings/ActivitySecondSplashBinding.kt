package bindings

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView

/**
 * Views of the second splash, res/layout/activity_second_splash.xml; SecondSplashActivity looks
 * them up and fills this in. The root is both rootView and clMain.
 */
class ActivitySecondSplashBinding {
    lateinit var rootView: ConstraintLayout
    lateinit var clMain: ConstraintLayout
    lateinit var clContent: ConstraintLayout
    lateinit var ivSplash: ImageView
    lateinit var lottieView: LottieAnimationView
    lateinit var tvTitle: TextView
    lateinit var tvQuestion: TextView
}
