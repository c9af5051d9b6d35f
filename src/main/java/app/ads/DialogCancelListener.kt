/*
 * Handles the no-button of the exit dialog that ConnectButtonListener builds, using the action
 * code it was given. Code 0 dismisses the dialog and marks the screen canceled. Then, if an active
 * network passes the transport check, it either shows the interstitial or sends two broadcasts and
 * leaves. Any other code dismisses the dialog, sends the stop broadcast and finishes the activity.
 */
package app.ads

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.view.View
import prefs.AppPreferences
import com.selrabex.jimbo2023.app.ui.ConnectingActivity

/**
 * Both paths dismiss the dialog first and dereference the activity's binding with !!, so it must
 * be set.
 */
class DialogCancelListener(
    private val dialog: Dialog,
    private val activity: ConnectingActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                dialog.dismiss()
                activity.binding!!.actionButton.visibility = View.INVISIBLE
                activity.binding!!.statusText.text = "Canceled by user..."
                val connectivityManager =
                    activity.getSystemService("connectivity") as ConnectivityManager
                val network = connectivityManager.activeNetwork
                // With no active network, or a capabilities check that is null, false or throws,
                // the listener returns after updating the text and leaves the activity open.
                if (network != null) {
                    try {
                        // Go on only over cellular, Wi-Fi or VPN transport
                        if (connectivityManager.getNetworkCapabilities(network)
                                ?.let {
                                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                            || it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                            || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                } != true
                        ) {
                            return
                        }
                    } catch (e: Exception) {
                        return
                    }
                    // If CONNECTION_STATUS is true, nothing more runs: the dialog is gone and the
                    // text shows the canceled message.
                    if (!AppPreferences.CONNECTION_STATUS.getBoolean()) {
                        if (AppPreferences.INT_CON_ACTIVE.getBoolean()
                            && AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
                            && activity.interstitialAd != null
                        ) {
                            // Once the ad is shown, its callbacks rather than this listener decide
                            // what follows.
                            activity.showInterstitial()
                        }
                        else {
                            // The UI broadcast is sent before the stop broadcast, and exitScreen
                            // runs only after both have been sent.
                            activity.sendBroadcast(Intent("livevpnchangeUiStateToConnectedBroadCastIntentFilter"))
                            Log.d("CODY", "4")
                            activity.sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
                            activity.exitScreen()
                        }
                    }
                }
            }

            else -> {
                // Code 1 path: no network or preference checks, only dismiss, stop and finish.
                dialog.dismiss()
                activity.binding!!.actionButton.visibility = View.INVISIBLE
                activity.binding!!.statusText.text = "Canceled by user."
                Log.d("CODY", "5")
                activity.sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
                activity.finish()
            }
        }
    }
}
