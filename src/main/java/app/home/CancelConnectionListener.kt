package app.home

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import logging.ErrorLogger
import prefs.AppPreferences

/**
 * kind 2: the cancel-connecting dialog stops the connect; kinds 0 and 3: "update now" of the
 * update dialog and its reminder opens the store page (a forced update keeps its dialog);
 * kind -1 (the two-argument form): "later" of the rate-us dialog, which asks again next time.
 */
class CancelConnectionListener(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val kind: Int
) : View.OnClickListener {

    constructor(activity: MainActivity, dialog: Dialog) : this(dialog, activity, -1)

    override fun onClick(v: View?) {
        when (kind) {
            2 -> {
                dialog.dismiss()
                activity.changeUiStateToDisConnected()
            }
            -1 -> {
                dialog.dismiss()
                activity.showRateUsAgain = true
            }
            else -> {
                if (!AppPreferences.FORCE_UPDATE.getBoolean()) dialog.dismiss()
                openStorePage(activity)
            }
        }
    }

    companion object {
        /** Opens GOOGLE_PLAY_LINK, or the app's store page when none is stored. */
        fun openStorePage(activity: MainActivity) {
            try {
                val link = AppPreferences.GOOGLE_PLAY_LINK.getString()
                val uri = if (link.isNullOrEmpty()) "https://play.google.com/store/apps/details?id=vpn.livevpn.vpnable.gem" else link
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            } catch (e: Exception) {
                ErrorLogger.logError(activity.logTag, "openStorePage", e, "")
            }
        }
    }
}
