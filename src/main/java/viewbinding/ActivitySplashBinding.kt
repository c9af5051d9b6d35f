/*
 * Inflates the splash layout and looks up its logo, progress and version views once, when the
 * binding is constructed.
 */
package viewbinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R

/** Views of the splash screen, res/layout/activity_splash.xml. */
class ActivitySplashBinding private constructor(val root: LinearLayout) {
    /**
     * requireViewById throws IllegalArgumentException if the layout lacks the id, so a renamed
     * view fails at inflate rather than at first use.
     */
    val logoImage: ImageView = ViewCompat.requireViewById(root, R.id.iv_logo)
    val progressText: TextView = ViewCompat.requireViewById(root, R.id.tv_progress)
    val versionText: TextView = ViewCompat.requireViewById(root, R.id.tv_version)

    companion object {
        // The layout is inflated without a parent, so the caller must attach root itself; the cast
        // fails if the layout's root is not a LinearLayout.
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as LinearLayout)
    }
}
