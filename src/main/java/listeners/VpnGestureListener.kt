package listeners

import android.app.Dialog
import android.view.View

/** Dismiss button of the main screen's dialogs (kind 6: the cancel-connecting dialog keeps the connect). */
class VpnGestureListener(private val dialog: Dialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 6) dialog.dismiss()
    }
}
