package bindings

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R

/**
 * One binding for two dialogs of the main screen; what each view is depends on the layout:
 * - [inflateServerFind] (dialog_server_find.xml): bodyView the content, titleView the status text,
 *   actionView the search image, footerView the cancel text.
 * - [inflateRateUs] (dialog_rate_us.xml): footerView the content, titleView the title,
 *   actionView the rate button, bodyView the cancel button.
 */
class ExitDialogBinding private constructor(
    val root: View,
    val bodyView: View,
    val footerView: View,
    val actionView: View,
    val titleView: View
) {
    companion object {
        fun inflateServerFind(inflater: LayoutInflater): ExitDialogBinding {
            val root = inflater.inflate(R.layout.dialog_server_find, null, false)
            return ExitDialogBinding(
                root, root,
                ViewCompat.requireViewById(root, R.id.btn_cancel),
                ViewCompat.requireViewById(root, R.id.iv_search),
                ViewCompat.requireViewById(root, R.id.tv_title)
            )
        }

        fun inflateRateUs(inflater: LayoutInflater): ExitDialogBinding {
            val root = inflater.inflate(R.layout.dialog_rate_us, null, false)
            return ExitDialogBinding(
                root,
                ViewCompat.requireViewById(root, R.id.btn_cancel),
                root,
                ViewCompat.requireViewById(root, R.id.btn_ok),
                ViewCompat.requireViewById(root, R.id.tv_title)
            )
        }
    }
}
