package app.ads.interstitial

import android.animation.ValueAnimator
import android.widget.TextView

/** Shows the first animatedValue characters of [fullText] in [textView] (kind 0: the typewriter). */
class TypewriterUpdateListener(
    private val fullText: String,
    private val textView: TextView,
    private val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val count = (animation.animatedValue as Int).coerceIn(0, fullText.length)
        textView.text = fullText.substring(0, count)
    }
}
