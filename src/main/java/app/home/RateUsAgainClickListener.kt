package app.home

import android.app.Dialog
import android.view.View
import bindings.ExitDialogBinding
import com.selrabex.jimbo2023.app.ui.home.MainActivity

/** "Later" of the repeated rate-us dialog: closes it and keeps asking on the next fifth connection. */
class RateUsAgainClickListener(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") binding: ExitDialogBinding,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        activity.showRateUsAgain = true
    }
}
