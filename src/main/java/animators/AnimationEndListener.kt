package animators

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Runs [action] once the animator has ended (kind 2: the second splash's typewriter). */
class AnimationEndListener(private val action: Runnable?, private val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        action?.run()
    }
}
