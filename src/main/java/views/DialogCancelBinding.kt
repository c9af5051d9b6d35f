/*
 * Inflates the cancel-connecting dialog layout and resolves its two buttons; dialogContent is the
 * root view itself.
 */
package views

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R

/** Views of the cancel-connecting dialog, res/layout/dialog_cancel_connecting.xml. */
class DialogCancelBinding private constructor(val root: LinearLayout) {
    val dialogContent: LinearLayout = root
    /**
     * requireViewById throws if either id is missing, so a bad layout fails as soon as inflate
     * runs.
     */
    val btnCancelConnection: Button = ViewCompat.requireViewById(root, R.id.btn_cancel_connection)
    val btnDismiss: Button = ViewCompat.requireViewById(root, R.id.btn_dismiss)

    companion object {
        fun inflate(inflater: LayoutInflater): DialogCancelBinding =
            DialogCancelBinding(inflater.inflate(R.layout.dialog_cancel_connecting, null, false) as LinearLayout)
    }
}
