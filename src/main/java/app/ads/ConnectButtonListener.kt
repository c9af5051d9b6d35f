/*
 * Handles clicks on the connecting screen's buttons, and the constructor's action code picks the
 * behaviour: 0 finishes the connect step, 1 opens a share chooser, and any other value handles a
 * cancel request. Every branch reads or writes flags held on the ConnectingActivity and checks
 * AppPreferences switches. Those switches decide whether the activity's loaded interstitial is
 * shown, an event is published on BusRegistry, an intent is broadcast, or the screen is left.
 * Cancel paths open an exit dialog whose buttons go to DialogButtonListener and
 * DialogCancelListener with code 0 or 1, so those listeners carry on the flow chosen here.
 */
package app.ads

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.view.View
import dialogs.ExitDialogBinding
import events.BusRegistry
import events.ConnectionStartEvent
import prefs.AppPreferences
import logging.ErrorLogger
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity

/**
 * action is fixed for each instance, so each button needs its own listener. Several branches
 * dereference the activity's binding with !!, so it must be set before any click arrives.
 */
class ConnectButtonListener(private val activity: ConnectingActivity,
                            private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            // Both flags are set before any route is chosen, so every branch below, including the
            // early returns, leaves the session marked connected with no further connect attempts.
            0 -> {
                activity.connected = true
                activity.keepConnecting = false
                // When connecting has failed, AUTO_CONNECT picks the route: true publishes a
                // ConnectionStartEvent and leaves, false leaves and opens ServerActivity. Between
                // them these two branches cover every case where cannotConnect is true.
                if (activity.cannotConnect && AppPreferences.AUTO_CONNECT.getBoolean()) {
                    val startAutoConnect = ConnectionStartEvent()
                    BusRegistry.bus.onNext(startAutoConnect)
                    Log.d(activity.logTag, "RX Published -> StartAutoConnectProcess")
                    activity.exitScreen()
                } else if (activity.cannotConnect && !AppPreferences.AUTO_CONNECT.getBoolean()) {
                    activity.exitScreen()
                    activity.startActivity(Intent(activity, ServerActivity::class.java))
                } else if (AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
                    val connectivityManager =
                        activity.getSystemService("connectivity") as ConnectivityManager
                    // With no active network the click does nothing beyond the flags set above.
                    val network = connectivityManager.activeNetwork
                    if (network != null) {
                        // A capabilities lookup that returns null or throws also ends the click
                        // with the screen unchanged.
                        try {
                            // Go on only over cellular, Wi-Fi or VPN transport
                            if (connectivityManager.getNetworkCapabilities(network)
                                    ?.let {
                                        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(
                                            NetworkCapabilities.TRANSPORT_WIFI)
                                        || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    } != true
                            ) {
                                return
                            }
                        } catch (e: Exception) {
                            return
                        }
                        // Only acts while CONNECTION_STATUS is false. If it is true, the click
                        // changes nothing but the flags.
                        if (!AppPreferences.CONNECTION_STATUS.getBoolean()) {
                            // The ad is shown only when all three hold: the preference is on, an
                            // ad unit string exists, and the activity holds an ad. Otherwise the
                            // code sends a broadcast and leaves without an ad.
                            if (AppPreferences.INT_CON_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null && activity.interstitialAd != null) {
                                // Setting the button to GONE before the ad opens means it can no
                                // longer receive a second click.
                                activity.binding!!.actionButton.visibility = View.GONE
                                activity.binding!!.statusText.text =
                                    activity.getString(R.string.connecting)
                                activity.showInterstitial()
                            } else {
                                activity.sendBroadcast(Intent("livevpnchangeUiStateToConnectedBroadCastIntentFilter"))
                                activity.exitScreen()
                            }
                        }
                    }
                } else if (!AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
                    activity.connected = true
                    if (AppPreferences.INT_CON_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null && activity.interstitialAd != null) {
                        activity.binding!!.actionButton.visibility = View.GONE
                        activity.binding!!.statusText.text =
                            activity.getString(R.string.connecting)
                        activity.exitScreen()
                        activity.showInterstitial()
                    } else {

                        activity.sendBroadcast(Intent("livevpnconnectV2rayBroadCastIntentFilter"))
                        activity.exitScreen()
                    }
                }
            }

            1 -> {
                try {
                    // The built-in store link is the fallback. A stored GOOGLE_PLAY_LINK replaces
                    // it only when it is non-null and non-empty.
                    var googlePlayLinkValue = "https://play.google.com/store/apps/details?id=vpn.livevpn.vpnable.gem"
                    activity.let {
                        AppPreferences.GOOGLE_PLAY_LINK.let { pref ->
                            pref.getString()?.let {
                                if (it.isNotEmpty()) {
                                    googlePlayLinkValue = pref.getString()!!
                                }
                            }
                        }
                    }
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n"+googlePlayLinkValue)
                    intent.type = "text/plain"
                    // Any exception from building or starting the chooser is caught and logged
                    // through ErrorLogger, so it does not escape onClick.
                    activity.startActivity(Intent.createChooser(intent, null))
                } catch (e: Exception) {
                    ErrorLogger.logException(activity.logTag, "btnShare.onClick", e, "googlePlayLink")
                }
            }
            else -> {
                // Cancel is handled in three states. While loading is shown, the code leaves and
                // clears loadingShown. Before the ping is measured, it asks for confirmation with
                // dialog code 1. After that, it resets the flags and either asks with code 0 or
                // connects and finishes.
                if (activity.loadingShown) {
                    activity.exitScreen()
                    activity.loadingShown = false
                } else if (!activity.pingMeasured) {
                    try {
                        // The window is transparent with 40% dimming behind it, so only the
                        // inflated layout's own shape is drawn.
                        val dialog = Dialog(activity)
                        dialog.window?.setDimAmount(0.4f)
                        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val dialogBinding = ExitDialogBinding.inflate(dialog.layoutInflater)
                        val dialogView: View = dialogBinding.container
                        try {
                            dialogBinding.messageText.setText(activity.getString(R.string.msg_cancel_connecting))
                            // Code 1 sends the no-button to DialogCancelListener's path that stops
                            // and finishes without any network check.
                            dialogBinding.yesButton.setOnClickListener(
                                DialogButtonListener(
                                    dialog, 1))
                            dialogBinding.noButton.setOnClickListener(
                                DialogCancelListener(dialog, activity, 1))

                            // The dialog is 90% of the screen width. For example, a 1080 px screen
                            // gives (1080 * 0.9).toInt() = 972 px, which is applied to the
                            // container once the layout is set as content.
                            val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
                            dialog.setContentView(dialogBinding.root)
                            val layoutParams = dialogView.layoutParams
                            layoutParams.width = width
                            dialogView.layoutParams = layoutParams

                            dialog.setCancelable(true)
                            dialog.show()
                        } catch (e: Exception) {
                            // The inner catch covers layout and show failures, and the outer one
                            // covers dialog creation and inflation. Both log and skip the dialog.
                            ErrorLogger.logException(activity.logTag, "showExitDialog",  e, "")
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(activity.logTag, "showExitDialog",  e, "")
                    }
                } else {
                    // This reverses the flags set by action 0. InterstitialAdListener reads
                    // keepConnecting when the ad is dismissed to decide whether to send its stop
                    // broadcast.
                    activity.connected = false

                    activity.keepConnecting = true

                    if (AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
                        try {
                            val dialog = Dialog(activity)
                            dialog.window?.setDimAmount(0.4f)
                            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            val dialogBinding = ExitDialogBinding.inflate(dialog.layoutInflater)

                            val dialogView: View = dialogBinding.container
                            try {
                                dialogBinding.messageText.setText(activity.getString(R.string.msg_cancel_connecting))
                                // Code 0 sends the no-button to DialogCancelListener's
                                // network-checked path, which may still show the interstitial.
                                dialogBinding.yesButton.setOnClickListener(
                                    DialogButtonListener(
                                        dialog, 0))
                                dialogBinding.noButton.setOnClickListener(
                                    DialogCancelListener(dialog, activity, 0))

                                val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
                                dialog.setContentView(dialogBinding.root)
                                val layoutParams = dialogView.layoutParams
                                layoutParams.width = width
                                dialogView.layoutParams = layoutParams

                                dialog.setCancelable(true)
                                dialog.show()
                            } catch (e: Exception) {
                                ErrorLogger.logException(activity.logTag, "showExitDialog",  e, "")
                            }
                        } catch (e: Exception) {
                            ErrorLogger.logException(activity.logTag, "showExitDialog",  e, "")
                        }
                    } else if (!AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
                        // In this mode no dialog appears. The button is hidden, the same broadcast
                        // that action 0 sends in this mode goes out, and the activity finishes at
                        // once.
                        activity.binding!!.actionButton.visibility = View.INVISIBLE
                        activity.binding!!.statusText.text = activity.getString(R.string.connecting)
                        activity.sendBroadcast(Intent("livevpnconnectV2rayBroadCastIntentFilter"))
                        activity.finish()
                    }
                }
            }
        }
    }

}
