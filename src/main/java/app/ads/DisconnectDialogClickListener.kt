/*
 * Handles a dialog button press for two screens, picked by action. Action 0 expects a
 * DisConnectingActivity: it dismisses the dialog, broadcasts the stop intent and finishes the
 * activity. Any other action expects a ServerActivity and opens the update link stored in
 * preferences, using a fixed store address when none is set, then finishes.
 */
package app.ads

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import logging.ErrorLogger
import prefs.AppPreferences
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity

class DisconnectDialogClickListener(dialog: Dialog, activity: AppCompatActivity, action: Int) :
    View.OnClickListener {
    private val activity: AppCompatActivity
    private val dialog: Dialog
    private val action: Int
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                dialog.dismiss()
                val intent: Intent = Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter")
                (activity as DisConnectingActivity).sendBroadcast(intent)
                activity.finish()
            }

            // Open the store page for the update
            else -> {
                // The cast sits outside the try, so a wrong activity type is not caught by the
                // handler below.
                val serverActivity = activity as ServerActivity
                try {
                    dialog.dismiss()
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    var updateLink: String? = AppPreferences.GOOGLE_PLAY_LINK.string
                    // An empty string counts as missing, the same as null.
                    if (updateLink == null || updateLink.length == 0) updateLink =
                        "https://play.google.com/store/apps/details?id=vpn.livevpn.vpnable.gem"
                    intent.setData(Uri.parse(updateLink))
                    // ACTION_VIEW lets the system pick a handler for the URI. If none exists,
                    // startActivity throws, the catch logs it, and the activity stays open.
                    serverActivity.startActivity(intent)
                    serverActivity.finish()
                } catch (e: Exception) {
                    ErrorLogger.logError(
                        serverActivity.logTag,
                        "showInvalidUpdateDialog",
                        e,
                        "btnUpdate.setOnClickListener"
                    )
                }
            }
        }
    }

    init {
        this.activity = activity
        this.dialog = dialog
        this.action = action;
    }
}
