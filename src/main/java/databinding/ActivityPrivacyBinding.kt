package databinding

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Binding of the privacy screen, res/layout/activity_privacy.xml, as PrivacyActivity builds it
 * after its own look-ups: [clickableText] is the clickable text, [root] the screen's root layout.
 */
class ActivityPrivacyBinding(val kind: Int, @JvmField val clickableText: View, val root: ConstraintLayout)
