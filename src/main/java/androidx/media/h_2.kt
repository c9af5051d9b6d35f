package androidx.media

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Binding of the privacy screen, res/layout/activity_privacy.xml, as PrivacyActivity builds it
 * after its own look-ups: [b] is the clickable text, [root] the screen's root layout.
 */
class h_2(val kind: Int, @JvmField val b: View, val root: ConstraintLayout)
