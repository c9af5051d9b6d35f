/*
 * Inflates the connecting screen's layout without a parent and looks up every view once, in field
 * initializers, when the binding is constructed.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewExtraBold

/** Views of the connecting screen, res/layout/activity_connecting.xml. */
class ActivityConnectingBinding private constructor(val root: LinearLayout) {
    /**
     * requireViewById throws IllegalArgumentException when an id is missing, so a layout that
     * lacks a view fails at inflate rather than at first use.
     */
    val closeButton: Button = ViewCompat.requireViewById(root, R.id.btn_close)
    val statusText: TextViewExtraBold = ViewCompat.requireViewById(root, R.id.tv_status)
    val progressBar: ProgressBar = ViewCompat.requireViewById(root, R.id.progress_bar)
    val failureImage: ImageView = ViewCompat.requireViewById(root, R.id.iv_failure)
    val connectionTextView: TextView = ViewCompat.requireViewById(root, R.id.tv_connection)
    val loadingLayout: View = ViewCompat.requireViewById(root, R.id.loading_layout)
    val loadingImage: ImageView = ViewCompat.requireViewById(root, R.id.iv_loading)
    val loadingText: TextView = ViewCompat.requireViewById(root, R.id.tv_loading)
    val actionButton: ButtonRegular = ViewCompat.requireViewById(root, R.id.btn_action)
    /**
     * Looked up by the btn_share id.
     */
    val secondaryButton: Button = ViewCompat.requireViewById(root, R.id.btn_share)
    val adFrame: View = ViewCompat.requireViewById(root, R.id.ad_frame)

    companion object {
        // The layout's root must be a LinearLayout or the cast fails. With no parent, the caller
        // attaches root itself, for example with setContentView.
        fun inflate(inflater: LayoutInflater): ActivityConnectingBinding =
            ActivityConnectingBinding(inflater.inflate(R.layout.activity_connecting, null, false) as LinearLayout)
    }
}
