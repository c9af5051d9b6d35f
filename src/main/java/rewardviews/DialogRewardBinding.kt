/*
 * The layout is inflated without a parent and its root is cast to LinearLayoutCompat. Each view is
 * then looked up once at construction, so a layout missing any of the five ids throws at once
 * instead of failing later on first use.
 */
package rewardviews

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold

/** Views of the reward dialog, res/layout/dialog_reward.xml. */
class DialogRewardBinding private constructor(val root: LinearLayoutCompat) {
    /**
     * container is just another name for root and holds the same object.
     */
    val container: LinearLayoutCompat = root
    val imageStart: ImageView = ViewCompat.requireViewById(root, R.id.iv_start)
    val imageEnd: ImageView = ViewCompat.requireViewById(root, R.id.iv_end)
    val boldText: TextView = ViewCompat.requireViewById(root, R.id.tv_title)
    val regularText: TextView = ViewCompat.requireViewById(root, R.id.tv_message)
    val actionButton: TextViewBold = ViewCompat.requireViewById(root, R.id.btn_ok)

    companion object {
        fun inflate(inflater: LayoutInflater): DialogRewardBinding =
            DialogRewardBinding(inflater.inflate(R.layout.dialog_reward, null, false) as LinearLayoutCompat)
    }
}
