package app.home

import android.app.Dialog
import android.view.View
import bindings.ExitDialogBinding
import com.selrabex.jimbo2023.app.ui.home.MainActivity

/** "Rate" of the rate-us dialog: opens the store page and stops asking. */
class RateUsClickListener(
    private val dialog: Dialog,
    @Suppress("UNUSED_PARAMETER") binding: ExitDialogBinding,
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") appName: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        activity.showRateUsAgain = false
        CancelConnectionListener.openStorePage(activity)
    }
}
