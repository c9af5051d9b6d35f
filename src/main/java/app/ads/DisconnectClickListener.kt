/*
 * Handles clicks on the disconnect screen. Action 0 hides the disconnect button and shows the
 * disconnected message. It then shows a loaded rewarded interstitial, else a loaded interstitial,
 * else finishes the activity. Any other action opens a confirmation dialog whose disconnect button
 * is wired to DisconnectDialogClickListener with action 0, which sends the stop broadcast and
 * finishes the activity.
 */
package app.ads

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import app.dialogs.ExitDialogBinding
import logging.ErrorLogger
import prefs.AppPreferences
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity

class DisconnectClickListener(activity: DisConnectingActivity, action: Int) : View.OnClickListener {
    private val activity: DisConnectingActivity
    private val action: Int
    override fun onClick(v: View) {
        when (action) {
            // Show the disconnect ad if one is loaded, else just close
            0 -> {
                activity.binding!!.disconnectButton.visibility = View.INVISIBLE
                activity.binding!!.messageText.text = "Disconnected"
                // Each ad needs its active flag, a non-null unit id and a loaded instance, and the
                // conditions short-circuit left to right. The activity is passed twice because
                // show takes an Activity and an OnUserEarnedRewardListener, which the activity
                // must implement.
                if (AppPreferences.REW_INT_DIS_ACTIVE.getBoolean() && AppPreferences.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.string != null && activity.rewardedInterstitialAd != null) activity.rewardedInterstitialAd!!.show(
                    activity,
                    activity
                ) else if (AppPreferences.INT_DIS_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.string != null && activity.interstitialAd != null) activity.interstitialAd
                    ?.show(activity) else activity.finish()
            }

            else -> showExitDialog()
        }
    }

    /**
     * Any exception while building or showing the dialog is logged with the activity's log tag,
     * and the dialog is then not shown.
     */
    private fun showExitDialog() {

        try {
            val dialog = Dialog(activity)
            // A dim of 0.4 darkens the screen behind the dialog, and the transparent window
            // background leaves only the inflated layout visible.
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dialogBinding = ExitDialogBinding.inflate(dialog.layoutInflater)
            val container = dialogBinding.container

            dialogBinding.messageText.text =
                activity.getString(R.string.msg_disconnect_confirmation)
            dialogBinding.cancelButton.setOnClickListener(
                DialogButtonListener(
                    dialog,
                    2
                )
            )
            dialogBinding.disconnectButton.setOnClickListener(
                DisconnectDialogClickListener(
                    dialog,
                    activity,
                    0
                )
            )

            // Width is 90% of the screen, truncated: 1080 px gives 972. It is applied to the
            // container after setContentView, once the view belongs to the dialog.
            val widthDialog = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(dialogBinding.root)
            val params = container.layoutParams
            params.width = widthDialog
            container.layoutParams = params
            // The back button can dismiss the dialog without running either button's listener.
            dialog.setCancelable(true)
            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.logError(
                activity.logTag,
                "showExitDialog",
                e,
                ""
            )
        }
    }

    init {
        this.activity = activity
        this.action = action
    }
}
