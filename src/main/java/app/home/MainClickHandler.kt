/*
 * Routes clicks on the main screen to one behavior, picked by the action code given at
 * construction. Codes 0 and 1 choose between showing the cached smart ad, disconnecting, opening
 * the server list, starting a connection or showing the disconnect dialog. They read
 * AppPreferences flags, AdCache.smartAd and the view model's isConnect value in a fixed order, and
 * the first matching rule returns. Code 2 builds a cancel-connection dialog, 3 cancels the reward
 * dialog, 4 toggles the drawer and 5 sends a request to V2RayTestService and closes the update
 * dialog. Codes 6 and 7 dismiss the disconnect dialog, and 7 then moves the UI toward
 * disconnected. State lives on MainActivity and is changed here directly.
 */
package app.home

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.core.view.GravityCompat
import androidx.lifecycle.Lifecycle

import events.AdCache
import databinding.RIntDisLoadingDialogBinding
import listeners.VpnGestureListener
import logging.ErrorLogger
import prefs.AppPreferences
import storage.AppDataStore
import views.DialogCancelBinding

import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayTestService

import java.io.Serializable

/**
 * One instance is created per button and code. The same class serves several views, so a wrong
 * code on a view runs another button's behavior.
 */
class MainClickHandler(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val instance = activity
                // With auto-connect on, this click does nothing.
                if (!AppPreferences.AUTO_CONNECT.getBoolean()) {
                    val smartAdsScenario = AppPreferences.smartAdsScenario
                    Log.d("ASAS", smartAdsScenario.getBoolean().toString())
                    val smartAd = AdCache.smartAd
                    Log.d("ASAS", "getSmartAd = $smartAd \n AppPreferences.smartAdsScenario = ${smartAdsScenario.getBoolean()}")
                    // With no cached smart ad while isConnect is false, resumeAfterStop is set.
                    // This makes the check below fail, so the server list opens.
                    if (AdCache.smartAd == null && instance.provideViewModel().isConnect.value == false) {
                        instance.resumeAfterStop = true
                    }
                    // The ad path runs only when the smart-ads scenario flag is on and
                    // resumeAfterStop is false. For example, with the scenario on, an ad cached
                    // and isConnect true, the ad shows. With the scenario on and no ad, the flag
                    // is cleared and the VPN disconnects.
                    if (smartAdsScenario.getBoolean() && !instance.resumeAfterStop) {
                        val currentSmartAd = AdCache.smartAd
                        if (currentSmartAd == null) {
                            smartAdsScenario.setBoolean(false)
                            instance.disConnectV2ray()
                        } else {
                            // The ad is shown when connected, or when FOREIGN_SMART is on and
                            // IS_IRANIAN_USER is off. Otherwise both the scenario flag and the
                            // cached ad are cleared before disconnecting.
                            if (instance.provideViewModel().isConnect.value == true || (AppPreferences.FOREIGN_SMART.getBoolean() && !AppPreferences.IS_IRANIAN_USER.getBoolean())) {
                                currentSmartAd.show(instance)
                            } else {
                                smartAdsScenario.setBoolean(false)
                                AdCache.smartAd = null
                                instance.disConnectV2ray()
                            }
                        }
                    } else {
                        // Opening the server list also sets resumeAfterStop, which skips the ad
                        // path on the next click.
                        instance.startActivity(Intent(instance, ServerActivity::class.java))
                        instance.resumeAfterStop = true
                    }
                }
            }
            1 -> {
                val instance = activity
                val smartAdsScenario = AppPreferences.smartAdsScenario
                Log.d("ASAS", smartAdsScenario.getBoolean().toString())
                val smartAd = AdCache.smartAd
                Log.d("ASAS", "getSmartAd = $smartAd \n AppPreferences.smartAdsScenario = ${smartAdsScenario.getBoolean()}")
                // This matches the code 0 rule but also requires auto-connect off, because code 1
                // still runs when auto-connect is on and handles that case further down.
                if (AdCache.smartAd == null && instance.provideViewModel().isConnect.value == false && !AppPreferences.AUTO_CONNECT.getBoolean())
                {
                    instance.resumeAfterStop = true
                }
                // When an ad is cached, this block always returns, either after showing it or
                // after clearing it and disconnecting. With no ad, the flag is cleared and
                // disconnectV2ray is called, but execution continues into the rules below.
                if (smartAdsScenario.getBoolean() && !instance.resumeAfterStop) {
                    val currentSmartAd = AdCache.smartAd
                    if (currentSmartAd != null) {
                        // This is the negation of the code 0 show rule: not connected, and either
                        // FOREIGN_SMART is off or the user is flagged Iranian.
                        if (instance.provideViewModel().isConnect.value != true && (!AppPreferences.FOREIGN_SMART.getBoolean() || AppPreferences.IS_IRANIAN_USER.getBoolean())) {
                            smartAdsScenario.setBoolean(false)
                            AdCache.smartAd = null
                            instance.disConnectV2ray()
                            return
                        }
                        currentSmartAd.show(instance)
                        return
                    }
                    smartAdsScenario.setBoolean(false)
                    instance.disConnectV2ray()
                }
                try {
                    // With auto-connect on and isConnect false, a new attempt starts through the
                    // ping dialog with retryCount reset to 1.
                    if (AppPreferences.AUTO_CONNECT.getBoolean() && instance.provideViewModel().isConnect.value == false) {
                        instance.showPingUpdateDialog()
                        instance.retryCount = 1
                        instance.cancelServerFind()
                        return
                    }
                    // A false isConnect with no location selected opens the server list. A null
                    // value does not match and falls through.
                    if (instance.provideViewModel().isConnect.value == false && instance.selectedLocation == null) {
                        instance.startActivity(Intent(instance, ServerActivity::class.java))
                        instance.resumeAfterStop = true
                        return
                    }
                    // isConnect false with a location already chosen starts connecting straight
                    // away.
                    if (instance.provideViewModel().isConnect.value == false && instance.selectedLocation != null) {
                        instance.changeUiStateToConnecting()
                        return
                    }
                    // When connected, a cached smart ad is shown first unless resumeAfterStop is
                    // set.
                    if (instance.provideViewModel().isConnect.value == true) {
                        val currentSmartAd = AdCache.smartAd
                        if (currentSmartAd != null && !instance.resumeAfterStop) {
                            currentSmartAd.show(instance)
                            return
                        }
                    }
                    // Execution continues past here only when isConnect is true and either a
                    // location is selected or auto-connect is on. A null isConnect always returns
                    // here.
                    if ((instance.provideViewModel().isConnect.value != true || instance.selectedLocation == null)
                        && (!AppPreferences.AUTO_CONNECT.getBoolean() || instance.provideViewModel().isConnect.value != true)
                    ) {
                        return
                    }
                    // Without AdMob ads, the disconnect dialog is shown with no network check.
                    if (!AppPreferences.SHOW_ADMOB_ADS.getBoolean()) {
                        instance.showDisconnectDialog()
                        return
                    }
                    val loadAdsByVpn = AppPreferences.LOAD_ADS_BY_VPN
                    // If ads are not loaded over the VPN, the disconnect dialog is shown and the
                    // network is never inspected.
                    if (!loadAdsByVpn.getBoolean()) {
                        if (!loadAdsByVpn.getBoolean()) {
                            instance.showDisconnectDialog()
                        }
                        return
                    }
                    val connectivityManager =
                        instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                    // With no active network, the click ends silently.
                    val currentNetwork =
                        connectivityManager.activeNetwork ?: return
                    // Execution continues only if the active network has cellular, Wi-Fi or VPN
                    // transport. Null capabilities throw at the !! operator and land in the catch,
                    // which also returns.
                    try {
                        val networkCapabilities =
                            connectivityManager.getNetworkCapabilities(
                                currentNetwork
                            )
                        if (!networkCapabilities!!.hasTransport(
                                NetworkCapabilities.TRANSPORT_CELLULAR
                            ) && !networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI
                            ) && !networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_VPN
                            )
                        ) {
                            return
                        }
                    } catch (_: Exception) {
                        return
                    }
                    try {
                        // Both outcomes show the disconnect dialog, and any failure is logged with
                        // the initViews tags.
                        if (AppPreferences.INT_DIS_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null) {
                            instance.showDisconnectDialog()
                            return
                        }
                        instance.showDisconnectDialog()
                    } catch (e: Exception) {
                        ErrorLogger.logException(instance.logTag, "initViews", e, "btnVpnConnect.setOnClickListener")
                    }
                } catch (exception: Exception) {
                    ErrorLogger.logException(instance.logTag, "initViews", exception, "btnVpnConnect.setOnClickListener")
                }
            }
            2 -> {
                val instance = activity
                var bindingCancel: DialogCancelBinding
                try {
                    // The dialog dims the screen by 40% and has a transparent window background,
                    // so only the inflated layout's own background is visible.
                    val dialog = Dialog(instance)
                    dialog.window?.setDimAmount(0.4f)
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    bindingCancel = DialogCancelBinding.inflate(dialog.layoutInflater)
                    val dialogView = bindingCancel.dialogContent
                    try {
                        // Dismiss goes to VpnGestureListener code 6 and confirm goes to
                        // CancelConnectionListener code 2. Both receive this dialog so they can
                        // close it.
                        bindingCancel.btnDismiss.setOnClickListener(
                            VpnGestureListener(
                                dialog,
                                6
                            )
                        )
                        bindingCancel.btnCancelConnection.setOnClickListener(CancelConnectionListener(dialog, instance, 2))
                        // The content width is 90% of the screen, truncated. For example, 1080 px
                        // gives 972 px. The width is applied after setContentView has attached the
                        // view.
                        val width = (instance.resources.displayMetrics.widthPixels * 0.9).toInt()
                        dialog.setContentView(bindingCancel.root)
                        val layoutParams = dialogView.layoutParams
                        layoutParams.width = width
                        dialogView.layoutParams = layoutParams
                        dialog.setCancelable(true)
                        dialog.show()
                    } catch (e: Exception) {
                        ErrorLogger.logException(instance.logTag, "showCancelConnectionDialog", e, "")
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(instance.logTag, "showCancelConnectionDialog", e, "")
                }
            }
            3 -> {
                val instance = activity
                // Throws NullPointerException if no reward dialog has been created yet.
                instance.rewardDialog!!.cancel()
            }
            4 -> {
                val instance = activity
                // Toggles the start-side drawer: opens it when closed and closes it otherwise.
                if (!instance.mainBinding!!.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    instance.mainBinding!!.drawerLayout.openDrawer(GravityCompat.START)
                } else {
                    instance.mainBinding!!.drawerLayout.closeDrawer(GravityCompat.START)
                }
            }
            5 -> {
                val instance = activity
                try {
                    val context = instance.applicationContext
                    try {
                        val intent = Intent()
                        // An explicit intent to V2RayTestService carries key 72 and a content
                        // extra. If starting it fails, the stack trace is printed and the rest of
                        // this branch still runs.
                        intent.component = ComponentName(context, V2RayTestService::class.java)
                        intent.putExtra("key", 72)
                        intent.putExtra("content", "" as Serializable)
                        context.startService(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val viewModel = instance.provideViewModel()
                    // Persists the guid of every cached server, in cache order.
                    AppDataStore.saveServerGuids(
                        viewModel.serversCache.map { it.guid }.toMutableList()
                    )
                    // If updateDialog is null, the !! operator throws into the outer catch. That
                    // skips setting pingCancelled and clearing updateHandler.
                    instance.updateDialog!!.cancel()
                    instance.pingCancelled = true
                    // Passing null removes every pending callback and message on updateHandler, so
                    // nothing queued there runs after the cancel.
                    instance.updateHandler.removeCallbacksAndMessages(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            6 -> {
                // Throws if disconnectDialog was never set.
                val dialog = activity.disconnectDialog!!
                dialog.dismiss()
            }
            7 -> {
                val instance = activity
                val dialog = instance.disconnectDialog!!
                dialog.dismiss()
                // Without AdMob ads, the UI goes straight to disconnected. If ads are not loaded
                // over the VPN, DisConnectingActivity opens when the disconnect interstitial is
                // active with an ad unit, otherwise the UI goes to disconnected. Over the VPN, the
                // same interstitial test picks between the loading dialog and disconnected.
                if (AppPreferences.SHOW_ADMOB_ADS.getBoolean()) {
                    if (!AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
                        if (AppPreferences.INT_DIS_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null) {
                            instance.startActivity(Intent(instance, DisConnectingActivity::class.java))
                        } else {
                            instance.changeUiStateToDisConnected()
                        }
                    } else {
                        if (AppPreferences.INT_DIS_ACTIVE.getBoolean() && AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null) {

                            try {
                                // Nothing is created unless the activity is at least RESUMED,
                                // which avoids showing a dialog on a stopped window.
                                if (instance.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                    instance.resumeAfterStop = true
                                    // Any earlier ping dialog is dismissed and replaced, so
                                    // pingDialog holds the loading dialog afterward and can be
                                    // dismissed the same way later.
                                    MainActivity.dismissDialog(instance.pingDialog)

                                    instance.pingDialog = null // Clear previous instance
                                    val loadingDialog = Dialog(instance) // Create new dialog
                                    instance.pingDialog = loadingDialog
                                    loadingDialog.window?.setDimAmount(0.4f)
                                    loadingDialog.window?.setBackgroundDrawable(
                                        ColorDrawable(
                                            Color.TRANSPARENT
                                        )
                                    )
                                    instance.loadingDialogState =
                                        RIntDisLoadingDialogBinding.inflate(instance.layoutInflater)
                                    loadingDialog.setContentView(instance.loadingDialogState!!.root)
                                    val width = ((instance.resources.displayMetrics.widthPixels) * 0.9).toInt()
                                    val layoutParams = instance.loadingDialogState!!.dialogContainer.layoutParams
                                    layoutParams.width =
                                        width
                                    instance.loadingDialogState!!.dialogContainer.layoutParams = layoutParams
                                    // The dialog is not cancelable, so only the delayed step or
                                    // other code can close it.
                                    loadingDialog.setCancelable(
                                        false
                                    )
                                    // Ensure the activity is in a valid state before showing the dialog
                                    if (instance.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                        loadingDialog.show()
                                    } else {
                                        Log.e("Dialog", "Activity is not in RESUMED state, not showing dialog")
                                    }

                                    // toastShown is reset and the UI switches to disconnecting
                                    // before the delayed step is queued.
                                    instance.toastShown = false
                                    instance.changeUiStateToDisconnecting()
                                    val disDelay = AppPreferences.DIS_CONNECT_DELAY
                                    // A negative DIS_CONNECT_DELAY skips scheduling. Otherwise
                                    // MainDelayedAction code 3 runs after that many seconds plus
                                    // 500 ms. For example, a delay of 2 gives 2500 ms.
                                    if (disDelay.getInt() >= 0)
                                        Handler(Looper.getMainLooper()).postDelayed(
                                            MainDelayedAction(instance, 3),
                                            (disDelay.getInt() * 1000 + 500).toLong()
                                        )
                                } else {
                                    Log.e("Dialog", "Activity is not RESUMED, won't create or show dialog")
                                }
                            } catch (e: Exception) {
                                ErrorLogger.logException(instance.logTag, "showIntDisLoadingDialog", e, "")
                            }
                        } else {
                            instance.changeUiStateToDisConnected()
                        }
                    }
                } else {
                    instance.changeUiStateToDisConnected()
                }
            }
            else -> {
                // Any code not matched above shows the reward dialog.
                val instance = activity
                instance.showRewardDialog()
            }
        }
    }
}
