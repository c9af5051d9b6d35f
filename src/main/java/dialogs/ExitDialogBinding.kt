/*
 * Inflates the connecting screen's exit dialog and resolves its message and yes/no buttons in
 * field initializers.
 */
package dialogs

import android.view.LayoutInflater
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

/** Views of the connecting screen's exit dialog, res/layout/dialog_exit_connecting.xml. */
class ExitDialogBinding private constructor(val root: LinearLayoutCompat) {
    /**
     * The same object as root.
     */
    val container: LinearLayoutCompat = root
    val messageText: TextViewRegular = ViewCompat.requireViewById(root, R.id.tv_message)
    val yesButton: ButtonRegular = ViewCompat.requireViewById(root, R.id.btn_yes)
    val noButton: ButtonRegular = ViewCompat.requireViewById(root, R.id.btn_no)

    companion object {
        // The layout's root must be a LinearLayoutCompat or the cast fails.
        fun inflate(inflater: LayoutInflater): ExitDialogBinding =
            ExitDialogBinding(inflater.inflate(R.layout.dialog_exit_connecting, null, false) as LinearLayoutCompat)
    }
}
