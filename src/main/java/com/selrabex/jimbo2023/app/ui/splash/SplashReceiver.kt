/*
 * Receives the splash screen's local broadcasts and acts on their "action" extra. "admob-init"
 * starts the consent and connection checks on SplashActivity or goes straight to MainActivity.
 * "open-app-loaded" shows a loaded app-open ad or moves on. It reads and writes the activity's
 * launched and isWaiting fields along with shared preference flags.
 */
package com.selrabex.jimbo2023.app.ui.splash

import callbacks.AdClosedAction

import prefs.AppPreferences

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.util.Log

import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.home.MainActivity

import ads.AppOpenAdCallback

import java.util.Date

class SplashReceiver(val activity: SplashActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("action") == "admob-init") {
            // Ignored once loadSmartServer has cleared isWaiting while SMART_ACTIVE is on.
            if (!activity.isWaiting && AppPreferences.SMART_ACTIVE.getBoolean()) return
            val open = AppPreferences.CONNECTION_STATUS.getBoolean()
            // False means the VPN service was running at start and no "limited" extra reset the
            // flag. When both preference flags are true, command 4 goes to the service, the flag
            // is set and the checks run once; otherwise MainActivity opens.
            if (!open) {
                if (AppPreferences.IS_IRANIAN_USER.getBoolean() &&
                    AppPreferences.RESTART_TIME_LIMIT_ENABLED.getBoolean()
                ) {
                    if (!activity.launched) {
                        activity.launched = true
                        AppUtils.sendToVpnService(activity, 4)
                        AppPreferences.CONNECTION_STATUS.setBoolean(true)
                        activity.checkGDPR()
                        activity.checkConnectionAndLaunch()
                    }
                } else {
                    //Open app as normal
                    activity.apply {
                        finish()
                        startActivity(Intent(activity, MainActivity::class.java))
                    }
                }
            } else {
                // Repeated broadcasts after the first do nothing.
                if (activity.launched) return
                activity.launched = true
                activity.checkGDPR()
                activity.checkConnectionAndLaunch()
            }
        } else if (intent.getStringExtra("action") == "open-app-loaded") {
            // open-app ads
            val app = activity.application

            if (app is App) {
                val onAdClosed = AdClosedAction(activity, 9)
                // If any of the four conditions fails, or the manager is null or an ad is already
                // showing, this branch does nothing.
                if (AppPreferences.SHOW_ADMOB_ADS.getBoolean() &&
                    !AppPreferences.IS_FIRST_TIME_LAUNCH.getBoolean() &&
                    AppPreferences.APP_OPEN_AD_UNIT.getString() != null &&
                    AppPreferences.APP_OPEN_ACTIVE.getBoolean()
                ) {
                    val manager = app.appOpenManager
                    if (manager != null) {
                        // Nothing to do while an ad is already on screen
                        if (!manager.isShowingAd) {
                            // Show the loaded ad only if it is less than four hours old
                            if (manager.appOpenAd != null && Date().time - manager.loadTime < 14400000L) {
                                Log.d(manager.application.tag, "Will show ad.")
                                // The callback receives AdClosedAction(activity, 9). isShowingAd
                                // is set before show(), so a second broadcast cannot show the ad
                                // again.
                                manager.appOpenAd!!.setFullScreenContentCallback(AppOpenAdCallback(manager, onAdClosed))
                                manager.isShowingAd = true
                                manager.appOpenAd!!.show(activity)
                            } else {
                                activity.finish()
                                activity.startActivity(Intent(activity, MainActivity::class.java))
                            }
                        }
                    }
                }
            } else {
                // Without an App instance there is no ad manager, so MainActivity opens directly.
                activity.finish()
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }
        }
    }
}
