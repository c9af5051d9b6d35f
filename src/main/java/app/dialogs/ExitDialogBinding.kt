package app.dialogs

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R

/** Views of the disconnecting screen's exit dialog, res/layout/dialog_exit_disconnecting.xml. */
class ExitDialogBinding private constructor(val root: LinearLayout) {
    val container: LinearLayout = root
    val messageText: TextView = ViewCompat.requireViewById(root, R.id.tv_message)
    val disconnectButton: Button = ViewCompat.requireViewById(root, R.id.btn_disconnect)
    val cancelButton: Button = ViewCompat.requireViewById(root, R.id.btn_cancel)

    companion object {
        fun inflate(inflater: LayoutInflater): ExitDialogBinding =
            ExitDialogBinding(inflater.inflate(R.layout.dialog_exit_disconnecting, null, false) as LinearLayout)
    }
}
