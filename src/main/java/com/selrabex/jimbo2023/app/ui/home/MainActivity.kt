/*
 * Runs the home screen of a V2Ray-based VPN client. It mirrors the connecting, connected and
 * disconnected states in `mainBinding`. It starts tunnels through the `VpnService` consent flow
 * and `V2RayServiceManager`, and fits interstitial, rewarded, update and rate-us dialogs around
 * that flow. Progress comes back as broadcasts from the VPN and timer services, and the receiver
 * fields turn these into `changeUiStateToConnected` or `changeUiStateToDisConnected` calls.
 * Commands go out through `AppUtils.sendToVpnService` with integer codes. State is split between
 * activity flags (`isConnecting`, `isConnected`, `resumeAfterStop`, `loadingDialogShown`) and
 * `AppPreferences`, where `CONNECTION_STATUS` true means not connected. `onCreate` must run first,
 * because it builds the binding, animation, bus subscriptions and receivers that `onDestroy` tears
 * down.
 */
package com.selrabex.jimbo2023.app.ui.home

import ads.AdHelper
import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.selrabex.jimbo2023.app.utils.AppUtils
import com.selrabex.jimbo2023.app.utils.AnalyticsLogger
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import bindings.ExitDialogBinding
import coil.load
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.R
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.services.ConnectionTimerService
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular
import com.selrabex.jimbo2023.app.utils.ConnectivityReceiver
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import app.ads.DialogButtonListener
import app.ads.ReceiverCompat
import app.ads.RewardedInterstitialLoadCallback
import core.AppContext
import dialogs.LoadingDialog
import disposables.DisposableHelper
import events.AdCache
import events.AdEvent
import events.BusRegistry
import events.ConnectionEvent
import events.ConnectionStartEvent
import events.ServerSelection
import finder.ServerFinder
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import layouts.DisconnectDialogBinding
import layouts.MainBinding
import listeners.ConnectionListener
import loading.RIntDisLoadingBinding
import logging.ErrorLogger
import app.home.BusEventHandler
import app.home.CancelConnectionListener
import mainscreen.CopyAssetsCoroutine
import mainscreen.DelayedRunnable
import mainscreen.DelayedTask
import app.home.FirebaseTokenListener
import app.home.FunctionObserver
import app.home.InsetsListener
import app.home.InterstitialLoadCallback
import app.home.MainActionHandler
import app.home.MainClickHandler
import app.home.MenuTouchListener
import app.home.RateUsAgainClickListener
import app.home.RateUsClickListener
import app.home.ServerAdapter
import app.home.MessageToastHandler
import app.home.ServerSearchCoroutine
import app.home.TimeoutRunnable
import menu.MenuItemClickHandler
import models.ListItem
import observers.Disposable
import prefs.AppPreferences
import rewardviews.DialogRewardBinding
import java.util.Locale

/**
 * Implements `OnUserEarnedRewardListener` so a watched rewarded ad can raise the session limit in
 * `onUserEarnedReward`. Implements `ConnectionListener` so that `onResume` can install this
 * instance as `ConnectivityReceiver.connectionListener`.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity :
  com.selrabex.jimbo2023.app.ui.home.Hilt_MainActivity(),
  OnUserEarnedRewardListener,
  ConnectionListener {

  val logTag = "MainActivity"
  /**
   * Activity-scoped model. `observeViewModel` registers its `mMsgReceiver` on the application
   * context rather than on the activity, and `onResume` asks it to `refreshState` each time the
   * screen returns.
   */
  val viewModel: MainViewModel by viewModels()
  fun provideViewModel() = viewModel
  val connectivityReceiver = ConnectivityReceiver()
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set true when the UI reaches connected and false on disconnect. `onStop` reads it to choose
   * between finishing the activity and scheduling `finishRunnable`.
   */
  var resumeAfterStop = false
  var showReconnect = false
  var pingCancelled = false
  val updateHandler = Handler(Looper.getMainLooper())
  var toastShown = false
  /**
   * Counts ping resends in `msgReceiver`. A reply of -1 or 0 triggers another request only while
   * this is below 4, which allows at most four resends.
   */
  var pingAttempts: Int = 0
  /**
   * Set true only by `changeUiStateToConnecting`. Cleared by the connected and disconnected
   * transitions. `onStop` combines it with `isConnected` to decide whether to finish.
   */
  var isConnecting: Boolean = false
  var isConnected: Boolean = false

  /**
   * Chooses the title and the cancel-button listener in `showRateUsDialog`: the "again" title with
   * `RateUsAgainClickListener`, or `CancelConnectionListener`.
   */
  var showRateUsAgain = false

  var retryCount = 0
  var serverFinding = false
  var interstitialShown = false
  /**
   * Dismissed and nulled in both `onStop` and `onDestroy`. `msgReceiver` drops ping replies when
   * this dialog exists but is not showing.
   */
  var pingDialog: Dialog? = null
  var disconnectDialog: Dialog? = null
  lateinit var rDisconnectDialogNewBinding: DisconnectDialogBinding
  /**
   * The interstitial-connect loading dialog built by `showIntConLoadingDialog`. Whether it is
   * showing gates `checkConnectionState` and `showConnectionFailed`. If it is showing when
   * `onStop` runs, the tunnel is stopped.
   */
  var connectingDialog: Dialog? = null
  /**
   * Assigned only inside `showIntConLoadingDialog`. `showConnectionFailed` reads it only while
   * `connectingDialog` is showing, which happens only after that assignment.
   */
  lateinit var rIntConLoadingDialogBinding: DisconnectDialogBinding
  var updateDialog: LoadingDialog? = null
  var rewardDialog: LoadingDialog? = null

  var updateDialogBinding: ExitDialogBinding? = null
  var rewardDialogBinding: DialogRewardBinding? = null
  var mainBinding: MainBinding? = null
  /**
   * Restored from the `SELECTED_LOCATION` JSON in `onCreate` when already connected, and cleared
   * in `changeUiStateToDisConnected`. When non-null, its server at `selectedServerIndex` supplies
   * the `Config` extra for `ConnectingActivity`.
   */
  var selectedLocation: LocationModel? = null
  var selectedServerIndex: Int = 0
  /**
   * Loaded from `R.anim.net` in `onCreate`. `changeUiStateToDisconnecting`,
   * `stopConnectingAnimation` and `showRateUsDialog` use it without an `isInitialized` check, so
   * they depend on `onCreate` having got that far.
   */
  lateinit var connectingAnimation: Animation
  val delayHandler = Handler(Looper.getMainLooper())
  /**
   * Posted on `delayHandler` by `showIntConLoadingDialog`. It is removed and nulled on disconnect
   * and in `onStop`, so a pending timeout cannot run after the connect attempt is abandoned.
   */
  var connectingTimeoutRunnable: TimeoutRunnable? = null
  /**
   * True from the moment `showIntConLoadingDialog` passes its resumed check until
   * `showConnectionFailed` clears it. `onStop` treats it as equivalent to not connecting when
   * deciding to finish.
   */
  var loadingDialogShown = false
  /**
   * Elapsed seconds last reported by `ConnectionTimerService`. `resetTimer` zeroes it before
   * redrawing the clock.
   */
  var connectionSeconds = 0
  /**
   * This and the next four disposables are assigned in `subscribeBus`. `onDestroy` disposes each
   * one that is not already disposed.
   */
  lateinit var passServerDataDisposable: Disposable
  lateinit var stopProxyServiceDisposable: Disposable
  lateinit var startAutoConnectProcessDisposable: Disposable
  lateinit var handleDismissedSMD: Disposable
  lateinit var startTimeRewardProcessDisposable: Disposable
  /**
   * Read by `onStop`: while true, the immediate-finish branch is skipped. The only assignment in
   * this class is the reset to false in that branch.
   */
  var smdDismissed = false

  val adLogTag = "GoogleAdsLog"
  var rewardedInterstitialAd: RewardedInterstitialAd? = null
  /**
   * Mirrors `onPause`/`onResume`. `startV2rayReceiver` uses it to either show the connect-ad
   * dialog (resumed) or broadcast a stop (paused).
   */
  var isPaused = false
  var adHelper: AdHelper? = null

  /**
   * Created at the top of `onCreate`. `startTimer` checks `isInitialized`. `stopTimer` does not,
   * and relies on its `try` block if the intent is missing.
   */
  lateinit var timerServiceIntent: Intent
  var interstitialDisconnectAd: InterstitialAd? = null
  var interstitialConnectAd: InterstitialAd? = null
  /**
   * Last delay parsed from a key-61 message. `checkConnectionState` reports failure when it
   * exceeds 8000 ms.
   */
  var lastPingMs: Long = 0
  var loadingDialogState: RIntDisLoadingBinding? = null

  /**
   * Built by `setupServerList` from four fixed menu entries.
   */
  lateinit var adapter: ServerAdapter


  /**
   * Raw extras from `speedReceiver`, kept as received; only the trimmed parts reach the speed
   * views.
   */
  var downloadSpeedText = ""
  var uploadSpeedText = ""

  /**
   * Registered as a field initializer, because activity result launchers must be registered before
   * the activity reaches STARTED. `connectV2ray` launches it with the intent returned by
   * `VpnService.prepare`, and `FirebaseTokenListener(this)` receives the result.
   */
  val vpnPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult(),
    FirebaseTokenListener(this)
  )

  /**
   * Launched by `askNotificationPermission` on API 33+. The grant result goes to
   * `InsetsListener(0)`.
   */
  val notificationPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission(), InsetsListener(0))

  /**
   * `onStop` may post `finishRunnable` here after `RESTART_TIME_LIMIT` seconds, and `onStart`
   * removes it. Returning to the screen before the delay ends cancels the pending run.
   */
  val finishHandler = Handler(Looper.getMainLooper())
  val finishRunnable = TimeoutRunnable(this, 1)

  /**
   * Receives `TIMER_UPDATED` ticks from `ConnectionTimerService`. Each tick redraws the clock,
   * forces a disconnect near the limit, and may reveal the reward button.
   */
  val timeUpdateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      try {
        connectionSeconds = intent.getIntExtra(ConnectionTimerService.TIME_EXTRA, 0)
        Log.d("TIME_UPDATE", "time 1 = $connectionSeconds")
        // The session ends five seconds before the granted limit. With
        // `USER_CONNECTION_LIMIT_INCREASED` = 1800, a tick reporting 1796 switches the UI to
        // disconnected and skips the clock update.
        if (connectionSeconds > AppPreferences.USER_CONNECTION_LIMIT_INCREASED.getInt() - 5) {
          changeUiStateToDisConnected()
          return
        }
        // Hours wrap at one day. For example, 3725 s gives 1 h, 2 min, 5 s and shows "01:02:05".
        val hours = (connectionSeconds % 86400) / 3600
        val minutes = (connectionSeconds % 3600) / 60
        val seconds = connectionSeconds % 60
        mainBinding!!.tvTimer.text =
          String.format("%02d:%02d:%02d", hours, minutes, seconds)
        if (MainActivity.hasRewardAd()) {
          val userConnectionLimit = AppPreferences.USER_CONNECTION_LIMIT.getInt()
          val userConnectionLimitIncreased = AppPreferences.USER_CONNECTION_LIMIT_INCREASED.getInt()
          Log.d(
            "COLI",
            "userConnectionLimit = $userConnectionLimit " +
                "\n userConnectionLimitIncreased = $userConnectionLimitIncreased " +
                "\n minus time = ${userConnectionLimitIncreased - connectionSeconds}"
          )
          // The button appears only while the limit has not yet been raised (base >= increased)
          // and it is currently hidden. After a reward doubles the limit, later ticks no longer
          // show it.
          if (!mainBinding!!.rewardButton.isShown && userConnectionLimit >= userConnectionLimitIncreased) {
            // When `APP_VERSION` is above the literal 84.0 and `FORCE_UPDATE` is set, the tick
            // returns here and the reward button stays hidden. `updateRewardButtonVisibility`
            // follows the same rule.
            if ("84.0".toFloat() < AppPreferences.APP_VERSION.getFloat() &&
              AppPreferences.FORCE_UPDATE.getBoolean() == true
            ) return
            mainBinding!!.rewardButton.visibility = View.VISIBLE
          }
        }

      } catch (e: Exception) {
        ErrorLogger.logError(logTag, "onReceive", e, "updateTime BroadcastReceiver")
      }
    }
  }

  /**
   * Both extras must be present, or the `!!` throws and the catch logs it. The text after the
   * arrow is kept with spaces removed. For example, "↓ 1.2 MB/s" becomes "1.2MB/s". If the arrow
   * is missing, `indexOf` returns -1, so the substring starts at 0 and keeps the whole text.
   */
  val speedReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      try {
        downloadSpeedText = intent.getStringExtra("downloadSpeedText")!!
        uploadSpeedText = intent.getStringExtra("uploadSpeedText")!!
        val downloadSpeed = downloadSpeedText
          .substring(downloadSpeedText.indexOf("↓") + 1, downloadSpeedText.length)
          .trim()
          .replace(" ", "")
        val uploadSpeed = uploadSpeedText
          .substring(uploadSpeedText.indexOf("↑") + 1, uploadSpeedText.length)
          .trim()
          .replace(" ", "")
        mainBinding!!.speedLayout.tvUploadSpeed.text = uploadSpeed
        mainBinding!!.speedLayout.tvDownloadSpeed.text = downloadSpeed
      } catch (e: Exception) {
        ErrorLogger.logError(logTag, "onReceive", e, "updateSpeedPublish BroadcastReceiver")
      }
    }
  }

  /**
   * Handles the stop broadcast, which this class also sends itself from `startV2rayReceiver` and
   * `stopV2rayIfNeeded`. It marks the session as disconnected, zeroes the saved timer and restores
   * the base limit. The service stop itself happens inside `changeUiStateToDisConnected`, and only
   * when no smart ad is cached.
   */
  val stopV2rayReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      try {
        AppPreferences.CONNECTION_TIMER.setInt(0)
        AppPreferences.CONNECTION_STATUS.setBoolean(true)
        AppPreferences.USER_CONNECTION_LIMIT_INCREASED.setInt(
          AppPreferences.USER_CONNECTION_LIMIT.getInt()
        )
        changeUiStateToDisConnected()
        Log.d("RAOS", "Stop receiver cause ChangeUiToDisconnected")
      } catch (e: Exception) {
        ErrorLogger.logError(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
      }
    }
  }

  /**
   * Runs when the service reports a started tunnel. It first records the connected state in
   * preferences, then decides how the UI and connect ad follow.
   */
  val startV2rayReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      try {
        AppPreferences.CONNECTION_STATUS.setBoolean(false)
        // Without AdMob ads, the UI transition is left to `DelayedTask(this, 11)`, posted on the
        // main looper one second later.
        if (!AppPreferences.SHOW_ADMOB_ADS.getBoolean()) {
          Handler(Looper.getMainLooper()).postDelayed(DelayedTask(this@MainActivity, 11), 1000)
          return
        }

        // When ads load over the tunnel, the method needs an active network with cellular, Wi-Fi
        // or VPN transport. Otherwise it returns without changing the UI.
        if (AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
          val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
          val network: Network? = connectivityManager.activeNetwork
          if (network == null) {
            return
          }
          try {
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return
            if (!(
                  capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                  )
            ) {
              return
            }
          } catch (e: Exception) {
            return
          }

          // Acts only when the model reports the service running. If the app is paused, the stop
          // broadcast below ends the session through `stopV2rayReceiver`.
          if (viewModel.isRunning().value == true) {
            if (!isPaused) {
              // With no connect interstitial configured, the seen flag is set so
              // `stopV2rayIfNeeded` leaves the tunnel up, and the UI goes straight to connected.
              if (!AppPreferences.INT_CON_ACTIVE.getBoolean() ||
                AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString().isNullOrEmpty()
              ) {
                AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
                updateRewardButtonVisibility()
                changeUiStateToConnected()
                return
              }

              // Otherwise the loading dialog drives the rest: it pings or checks the state, then
              // loads the connect interstitial.
              showIntConLoadingDialog(this@MainActivity)
            } else {
              sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
            }
          }

        } else {
          // Reached only without `LOAD_ADS_BY_VPN`. Here the ad, if any, was handled before
          // connecting (`ConnectingActivity`), so the UI goes straight to connected.
          if (!AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
            updateRewardButtonVisibility()
            changeUiStateToConnected()
          }
        }
      } catch (e: Exception) {
        ErrorLogger.logError(
          logTag,
          "onReceive",
          e,
          "startV2rayServiceAndShowNotificationIntentFilter BroadcastReceiver"
        )
      }
    }
  }

  /**
   * Lets other components finish a connect flow by broadcasting; it applies reward-button
   * visibility before the connected transition.
   */
  val changeUiConnectedReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      updateRewardButtonVisibility()
      changeUiStateToConnected()
    }
  }

  /**
   * Broadcast entry point for starting the tunnel, for example after an ad shown elsewhere. It
   * goes through the same permission check as a direct tap.
   */
  val connectV2rayReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      connectV2ray()
    }
  }

  /**
   * Broadcast entry point for `stopV2rayIfNeeded`. Exceptions from the task query or preferences
   * are logged rather than thrown.
   */
  val checkConnectActivityReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      try {
        stopV2rayIfNeeded()
      } catch (e: Exception) {
        ErrorLogger.logError(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
      }
    }
  }

  /**
   * Receives `V2RayVpnService.ACTION_ACTIVITY` messages keyed by the int extra "key" (default 0).
   * Only the two keys below are handled; others are ignored.
   */
  val msgReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      val key = intent?.getIntExtra("key", 0)
      // Key 9994 first moves the UI to disconnected, then posts `DelayedTask(this, 8)` after 1.5
      // s.
      if (key == 9994) {
        changeUiStateToDisConnected()
        Handler(Looper.getMainLooper()).postDelayed(DelayedTask(this@MainActivity, 8), 1500)
      } else if (key == 61) {
        // A ping reply is ignored when `pingDialog` exists but is hidden. With a null `pingDialog`
        // the reply is processed.
        if (pingDialog != null && !pingDialog!!.isShowing) {
          return
        }

        Log.e("mMsgReceiver", "MainActivity MSG_MEASURE_DELAY_SUCCESS : ${intent?.getStringExtra("content")}")
        // "content" must hold a number that parses as a Long. Otherwise `toLong` throws inside
        // `onReceive`, which has no catch here.
        val delay = intent?.getStringExtra("content")!!.toLong()
        lastPingMs = delay
        // A -1 or 0 delay asks the service again with code 6, the same code
        // `showIntConLoadingDialog` sends when `CONNECTION_PING` is on. Replies 1 to 4 can retry.
        // The fifth bad reply falls through to the success-or-failure test.
        if ((delay == -1L || delay.toInt() == 0) && pingAttempts < 4) {
          AppUtils.sendToVpnService(this@MainActivity, 6)
          pingAttempts += 1
        } else {
          // 1 to 7999 ms counts as success. toastShown is never cleared in this class, so the ping
          // toast appears at most once per activity instance; the connect still goes on.
          if (delay != -1L && delay < 8000) {
            if (!toastShown) {
              toastShown = true
              Toast.makeText(this@MainActivity, getString(R.string.message_on_ping, delay), Toast.LENGTH_LONG).show()
            }
            // With `CONNECTION_PING` on, the next step after a good ping is `DelayedTask(this,
            // 9)`, posted two seconds later.
            if (AppPreferences.CONNECTION_PING.getBoolean()) {
              Handler(Looper.getMainLooper())
                .postDelayed(DelayedTask(this@MainActivity, 9), 2000)
            }
          } else {
            // Delays of -1 or 8000 ms and above end up here.
            showConnectionFailed()
          }
        }
      }
    }
  }

  /**
   * Turns the visible loading dialog into a failure notice: it hides the spinner and secondary
   * text and shows the image. `DelayedTask(this, 1)` follows two seconds later. Nothing happens
   * unless the dialog is showing and the activity is resumed.
   */
  fun showConnectionFailed() {
    if (
      connectingDialog != null &&
      connectingDialog?.isShowing == true &&
      lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
      loadingDialogShown = false
      (rIntConLoadingDialogBinding.secondaryView as TextViewRegular).visibility = View.GONE
      (rIntConLoadingDialogBinding.statusView as ProgressBar).visibility = View.GONE
      (rIntConLoadingDialogBinding.primaryView as TextViewBold).text = "Oops! Connection Failed!"
      (rIntConLoadingDialogBinding.contentView as ImageView).visibility = View.VISIBLE
      Handler(Looper.getMainLooper()).postDelayed(DelayedTask(this, 1), 2000)
    }
  }

  /**
   * Static helpers. `showIntConLoadingDialog` takes the activity as a parameter and writes its
   * fields directly.
   */
  companion object {
    /**
     * Does nothing for a null or hidden dialog. Any exception from `dismiss`, such as a window
     * already detached, is printed and swallowed.
     */
    fun dismissDialog(dialog: Dialog?) {
      try {
        if (dialog != null && dialog.isShowing) dialog.dismiss()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }

    /**
     * True only when AdMob ads are on, `REW_ACTIVE` is set and `REWARD_AD_UNIT` is non-empty.
     * Every reward-button and reward-dialog decision in this class passes through it.
     */
    fun hasRewardAd(): Boolean {
      if (!AppPreferences.SHOW_ADMOB_ADS.getBoolean()) return false
      return AppPreferences.REW_ACTIVE.getBoolean() &&
        !AppPreferences.REWARD_AD_UNIT.getString().isNullOrEmpty()
    }

    /**
     * Show interstitial loading dialog
     */
    fun showIntConLoadingDialog(activity: MainActivity) {
      val lifecycleOwner = activity.lifecycle

      try {
        // Nothing is built unless the activity is resumed. `loadingDialogShown` is set only after
        // this check, so `onStop` sees false when no dialog was created.
        if (!lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
          Log.e("showIntConLoadingDialog", "Activity is not RESUMED, won't create or show dialog")
          return
        }
        activity.loadingDialogShown = true
        // Any earlier connect dialog is dismissed before a new one replaces it, so at most one is
        // referenced.
        dismissDialog(activity.connectingDialog)
        activity.connectingDialog = null
        val dialog = Dialog(activity)
        activity.connectingDialog = dialog
        dialog.window?.setDimAmount(0.4f)
        dialog.window?.setBackgroundDrawable(
          android.graphics.drawable.ColorDrawable(
            android.graphics.Color.TRANSPARENT
          )
        )
        activity.rIntConLoadingDialogBinding =
          DisconnectDialogBinding.inflateIntConLoadingDialog(activity.layoutInflater)
        dialog.setContentView(activity.rIntConLoadingDialogBinding.root as ConstraintLayout)
        // The card takes 90% of the screen width. For example, 1080 px gives 972 px.
        val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
        val layoutParams = (activity.rIntConLoadingDialogBinding.middleView as ConstraintLayout).layoutParams
        layoutParams.width = width
        (activity.rIntConLoadingDialogBinding.middleView as ConstraintLayout).layoutParams = layoutParams
        // The dialog cannot be cancelled by the user. It ends through `checkConnectionState`,
        // `showConnectionFailed`, the timeout runnable or `onStop`.
        dialog.setCancelable(false)
        // The resumed state is checked again just before `show`. If it was lost, the dialog exists
        // but stays hidden, and `checkConnectionState` then returns at its `isShowing` test.
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
          dialog.show()
        } else {
          Log.e("Dialog", "Activity is not in RESUMED state, not showing dialog")
        }

        AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
        // Without ping measurement the state is checked at once. With it, code 6 goes to the
        // service and the answer arrives as key 61 in `msgReceiver`.
        if (!AppPreferences.CONNECTION_PING.getBoolean()) {
          activity.checkConnectionState()
        } else {
          AppUtils.sendToVpnService(activity, 6)
        }

        activity.connectingTimeoutRunnable = TimeoutRunnable(activity, 0)
        // The timeout is `CONNECT_DELAY` seconds plus 500 ms. For example, 5 gives 5500 ms. A
        // negative setting posts no timeout at all.
        if (AppPreferences.CONNECT_DELAY.getInt() >= 0) {
          activity.delayHandler.postDelayed(
            activity.connectingTimeoutRunnable!!,
            AppPreferences.CONNECT_DELAY.getInt() * 1000 + 500L
          )
        }
      } catch (e: Exception) {
        ErrorLogger.logError(activity.logTag, "showIntConLoadingDialog", e, "")
      }
    }
  }

  /**
   * Wraps the base context in a configuration for `App.language` before `super` attaches it, so
   * resources load in that language. The JVM default locale is changed too. A null context or
   * configuration passes through unchanged.
   */
  override fun attachBaseContext(newBase: Context?) {
    val locale = Locale(App.language)
    Locale.setDefault(locale)
    val config: Configuration? = newBase?.resources?.configuration
    val updatedContext = config?.let {
      it.setLocale(locale)
      newBase!!.createConfigurationContext(it)
    } ?: newBase
    super.attachBaseContext(updatedContext)
  }

  /**
   * Change UI to connected state
   * Restart the connection timer
   * Set connected button image and status text
   */
  fun changeUiStateToConnected() {
    try {
      isConnecting = false
      Log.d("IOCS", "false - 3")
      isConnected = true
      resumeAfterStop = true
      // `resetTimer` stops the service and zeroes the clock. `startTimer` restarts it from the
      // saved `CONNECTION_TIMER` value, so a resumed session continues its count.
      resetTimer()
      startTimer()
      AppUtils.sendToVpnService(this, 9993)
      mainBinding!!.tvTimer.visibility = View.VISIBLE
      mainBinding!!.ivConnectButton.visibility = View.VISIBLE
      mainBinding!!.ivConnecting.visibility = View.GONE
      mainBinding!!.speedLayout.speedContainer.visibility = View.VISIBLE
      mainBinding!!.tvConnectionStatus.text = getString(R.string.btn_connected)
      mainBinding!!.tvConnectionStatus.setTextColor(getColor(R.color.mainColor))
      if (App.language == "fa") {
        mainBinding!!.ivConnectButton.setImageResource(R.drawable.img_connectedbutton_fa)
      } else {
        mainBinding!!.ivConnectButton.setImageResource(R.drawable.img_connectedbutton)
      }

      // The animation is stopped only if `onCreate` loaded it and it has started. This lets the
      // method run during `onCreate` restoration.
      if (::connectingAnimation.isInitialized) {
        if (connectingAnimation.hasStarted()) {
          stopConnectingAnimation()
        }
      }

      // When preferences say connected and the model is running or unknown (not false), a selected
      // location triggers code 6 to the service.
      if (!AppPreferences.CONNECTION_STATUS.getBoolean()) {
        if (viewModel.isRunning().value != false) {
          if (selectedLocation != null) {
            AppUtils.sendToVpnService(this, 6)
          }
        }
      }

      // A forced update takes over. The update dialog shows and the method returns before the
      // first-connection reward prompt and the connection counting.
      if ("84.0".toFloat() < AppPreferences.APP_VERSION.getFloat() &&
        AppPreferences.FORCE_UPDATE.getBoolean() == true
      ) {
        showAppUpdateDialog()
        return
      }
      // On a first connection with reward ads available, `DelayedTask(this, 5)` runs one second
      // later, unless the activity is finishing.
      if (AppPreferences.IS_FIRST_CONNECTION.getBoolean()) {
        if (MainActivity.hasRewardAd() && !isFinishing) {
          Handler(Looper.getMainLooper()).postDelayed(DelayedTask(this, 5), 1000)
        }
      }

      // Both branches add one. For example, the count goes 4 to 5, and 5 % 5 == 0 shows the
      // rate-us dialog, so it appears on every fifth connection for Iranian users.
      if (AppPreferences.CONNECTION_COUNT.getInt() == 0) {
        AppPreferences.CONNECTION_COUNT.setInt(1)
      } else {
        AppPreferences.CONNECTION_COUNT.setInt(AppPreferences.CONNECTION_COUNT.getInt() + 1)
      }

      val isRateCond = AppPreferences.CONNECTION_COUNT.getInt() % 5 == 0
      if (isRateCond && AppPreferences.IS_IRANIAN_USER.getBoolean()) {
        Log.d("CONNECTION_COUNT", AppPreferences.CONNECTION_COUNT.getInt().toString())
        showRateUsDialog()
      }

    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "changeUiStateToConnected", e, "")
    }
  }

  /**
   * Change UI to connecting state
   * Change connecting button state to connecting
   * Change disconnect button color
   * Invoke connect function
   */
  fun changeUiStateToConnecting() {
    try {
      // The seen flag is cleared first. Later steps set it again only on paths that connect
      // without `ConnectingActivity`.
      isConnecting = true
      Log.d("IOCS", "true - 2")
      isConnected = false
      AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(false)
      mainBinding!!.ivConnectButton.visibility = View.GONE
      mainBinding!!.ivConnecting.visibility = View.VISIBLE
      mainBinding!!.speedLayout.speedContainer.visibility = View.GONE
      if (::connectingAnimation.isInitialized) {
        mainBinding!!.ivConnecting.startAnimation(connectingAnimation)
      } else {
        Log.d("Gem", "Not init animation")
      }

      mainBinding!!.tvConnectionStatus.text = getString(R.string.btn_connecting)
      mainBinding!!.tvConnectionStatus.setTextColor(Color.BLACK)
      mainBinding!!.tvTimer.visibility = View.GONE

      // With no AdMob ads there is no ad step, and the tunnel starts at once.
      if (!AppPreferences.SHOW_ADMOB_ADS.getBoolean()) {
        connectV2ray()
        return
      }

      // When ads are not loaded over the tunnel and a connect interstitial is configured,
      // `ConnectingActivity` takes over with the chosen server address in "Config". This method
      // returns without connecting.
      if (!AppPreferences.LOAD_ADS_BY_VPN.getBoolean()) {
        if (AppPreferences.INT_CON_ACTIVE.getBoolean()) {
          if (!AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString().isNullOrEmpty()) {
            val intent = Intent(this, ConnectingActivity::class.java)
            // `selectedServerIndex` must be a valid index into `servers`, or the lookup throws and
            // the catch logs it.
            if (selectedLocation != null) {
              intent.putExtra(
                "Config",
                selectedLocation!!.servers[selectedServerIndex].address
              )
            }
            startActivity(intent)
            return
          }
        }
        // The seen flag lets `stopV2rayIfNeeded` keep a tunnel that was started without any
        // connect ad.
        AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
        connectV2ray()
      } else {
        // When ads load over the tunnel, the tunnel starts first and `startV2rayReceiver` handles
        // the ad afterwards.
        connectV2ray()
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "changeUiStateToConnecting", e, "")
    }
  }

  /**
   * Has no `try` block or `isInitialized` check, so `mainBinding` and `connectingAnimation` must
   * both be set. The timer and speed views are left as they are.
   */
  fun changeUiStateToDisconnecting() {
    mainBinding!!.ivConnectButton.visibility = View.GONE
    mainBinding!!.ivConnecting.visibility = View.VISIBLE
    mainBinding!!.ivConnecting.startAnimation(connectingAnimation)
    mainBinding!!.tvConnectionStatus.text = getString(R.string.disconnecting)
    mainBinding!!.tvConnectionStatus.setTextColor(Color.BLACK)
  }

  /**
   * Change UI to disconnected state
   * Stop timer
   * Change connecting button state to disconnected
   * Change disconnect button color
   * Invoke disconnect service functions
   */
  fun changeUiStateToDisConnected() {
    // The pending connect timeout is cancelled first, so it cannot fire into a session that has
    // ended.
    try {
      if (connectingTimeoutRunnable != null) {
        delayHandler.removeCallbacks(connectingTimeoutRunnable!!)
      }

      connectingTimeoutRunnable = null
      // Undoes any reward doubling. The next session starts from the base limit.
      AppPreferences.USER_CONNECTION_LIMIT_INCREASED.setInt(
        AppPreferences.USER_CONNECTION_LIMIT.getInt()
      )
      isConnecting = false
      Log.d("IOCS", "false - 1")
      isConnected = false
      resumeAfterStop = false
      try {
        // Clearing the server choice has its own catch, so a failed image load does not skip the
        // rest of the reset.
        selectedLocation = null
        mainBinding!!.tvServerName.text = getString(R.string.main_select_server)
        mainBinding!!.tvServerLocation.visibility = View.GONE
        mainBinding!!.ivCountryFlag.load(getDrawable(R.drawable.img_server3)) {
          error(R.drawable.img_server3)
          listener(DelayedRunnable(2))
          build()
        }
      } catch (ex: Exception) {
        ErrorLogger.logError(
          logTag,
          "changeUiStateToDisConnected",
          ex,
          "clear selected server"
        )
      }
      // The service is told to stop only when no smart ad is cached. With one cached, `onDestroy`
      // stops it instead.
      if (AdCache.smartAd == null) {
        disConnectV2ray()
      }

      resetTimer()
      stopConnectingAnimation()
      if (App.language == "fa") {
        mainBinding!!.ivConnectButton.setImageResource(R.drawable.img_disconnectedbutton_fa)
      } else {
        mainBinding!!.ivConnectButton.setImageResource(R.drawable.img_disconnectedbutton)
      }

      mainBinding!!.tvConnectionStatus.text = getString(R.string.btn_disconnected)
      mainBinding!!.tvConnectionStatus.setTextColor(getColor(R.color.red))

      // The reward button is hidden here only when reward ads are configured. Otherwise its
      // visibility is left to `initViews` and `onCreate`.
      if (MainActivity.hasRewardAd()) {
        mainBinding!!.rewardButton.visibility = View.GONE
      }
      mainBinding!!.tvTimer.visibility = View.GONE
      mainBinding!!.ivConnectButton.visibility = View.VISIBLE
      mainBinding!!.ivConnecting.visibility = View.GONE
      mainBinding!!.speedLayout.speedContainer.visibility = View.GONE
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "changeUiStateToDisConnected", e, "")
    }
  }

  /**
   * Show the update reminder when the configured app version is newer than this build
   */
  fun checkAppUpdate() {
    try {
      // With a forced update, nothing is shown while `FORCE_LIMIT` is below 4. From 4 on, the
      // reminder appears on every call. Without force, the reminder waits until more than
      // 1000*60*60*24*2 = 172,800,000 ms (two days) have passed since `LAST_UPDATE_TIME`.
      if ("84.0".toFloat() < AppPreferences.APP_VERSION.getFloat()) {
        if (AppPreferences.FORCE_UPDATE.getBoolean() == true &&
          AppPreferences.FORCE_LIMIT.getInt() < 4
        ) {
          return
        } else if (AppPreferences.FORCE_UPDATE.getBoolean() == true) {
          showAppUpdateReminderDialog()
        } else if (System.currentTimeMillis() - AppPreferences.LAST_UPDATE_TIME.getLong() > (1000*60*60*24*2)) {
            showAppUpdateReminderDialog()
        }
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "checkAppUpdate", e, "")
    }
  }

  /**
   * Keep connected to server:
   * 1. The ads connection activity is in the front.
   * 2. Connecting activity has not been seen.
   * Otherwise stop service if user is Iranian
   */
  fun stopV2rayIfNeeded() {
    // Smart-ad sessions are never stopped here.
    if (AppPreferences.smartAdsScenario.getBoolean()) return


    val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    // On current Android versions `getRunningTasks` returns only the caller's own tasks, which is
    // enough to tell whether `ConnectingActivity` is in front.
    val runningTasks = activityManager.getRunningTasks(1)
    val isConnectingActivityOnTop = if (runningTasks.isNotEmpty()) {
      runningTasks[0].topActivity?.className == ConnectingActivity::class.java.name
    } else {
      false
    }
    if (isConnectingActivityOnTop) return
    // A set seen flag means the connect ad step was passed or skipped on purpose, so the tunnel
    // stays up.
    if (AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.getBoolean()) return
    val isAdmobWorking = AppPreferences.SHOW_ADMOB_ADS.getBoolean()

    // The stop goes out as a broadcast, which `stopV2rayReceiver` handles like any other stop.
    if (isAdmobWorking && AppPreferences.IS_IRANIAN_USER.getBoolean()) {
      sendBroadcast(Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
    }
  }

  /**
   * Sets the running flag to false before the service is asked with code 1. It remains false until
   * the service answers through `mMsgReceiver`. The inner LiveData held in `eventsLiveData` is
   * observed under this activity's lifecycle.
   */
  fun observeViewModel() {
    viewModel.isRunning().value = false
    if (Build.VERSION.SDK_INT >= 33) {
      ReceiverCompat.registerForApp(
        viewModel.getApplication<App>(),
        viewModel.mMsgReceiver,
        IntentFilter(V2RayVpnService.ACTION_ACTIVITY)
      )
    } else {
      ContextCompat.registerReceiver(
        viewModel.getApplication<App>(),
        viewModel.mMsgReceiver,
        IntentFilter(V2RayVpnService.ACTION_ACTIVITY),
        ContextCompat.RECEIVER_NOT_EXPORTED
      )
    }
    AppUtils.sendToVpnService(viewModel.getApplication(), 1)
    viewModel.eventsLiveData.value.observe(this, FunctionObserver(MessageToastHandler()))
  }

  /**
   * Builds the server-find dialog and stores it with its binding in `updateDialog` and
   * `updateDialogBinding`. `cancelServerFind` reads these to stop the spinner image and show the
   * cancelled text. The footer click goes to `MainClickHandler(this, 5)`.
   */
  fun showPingUpdateDialog() {
    try {
      val dialog = LoadingDialog(this)
      updateDialog = dialog
      dialog.window?.setDimAmount(0.4f)
      dialog.window?.setBackgroundDrawable(
        android.graphics.drawable.ColorDrawable(
          android.graphics.Color.TRANSPARENT
        )
      )
      updateDialogBinding = ExitDialogBinding.inflateServerFind(dialog.layoutInflater)

      updateDialog!!.setCancelable(false)
      updateDialog!!.setCanceledOnTouchOutside(false)
      dialog.setCancelable(false)
      dialog.setContentView(updateDialogBinding!!.root as LinearLayoutCompat)

      val layoutParams = (updateDialogBinding!!.bodyView as LinearLayoutCompat).layoutParams
      (updateDialogBinding!!.bodyView as LinearLayoutCompat).layoutParams = layoutParams
      (updateDialogBinding!!.footerView as TextViewBold).setOnClickListener(
        MainClickHandler(this, 5)
      )
      dialog.show()
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
    }
  }

  /**
   * Asks the user to confirm a disconnect. The secondary and primary buttons go to handlers 6 and
   * 7, and the card is 90% of the screen width. The user cannot dismiss it without choosing one of
   * the buttons.
   */
  fun showDisconnectDialog() {
    try {
      val dialog = Dialog(this)
      disconnectDialog = dialog
      dialog.window?.setDimAmount(0.4f)
      dialog.window?.setBackgroundDrawable(
        android.graphics.drawable.ColorDrawable(
          android.graphics.Color.TRANSPARENT
        )
      )
      rDisconnectDialogNewBinding = DisconnectDialogBinding.inflateDisconnectDialog(dialog.layoutInflater)

      (rDisconnectDialogNewBinding.statusView as ProgressBar).visibility = View.GONE
      (rDisconnectDialogNewBinding.primaryView as ButtonRegular).setTextColor(Color.WHITE)
      (rDisconnectDialogNewBinding.primaryView as ButtonRegular).setBackgroundResource(R.drawable.btnbg)
      (rDisconnectDialogNewBinding.primaryView as ButtonRegular).isEnabled = true
      (rDisconnectDialogNewBinding.primaryView as ButtonRegular).isClickable = true
      (rDisconnectDialogNewBinding.statusView as ProgressBar).visibility = View.GONE
      (rDisconnectDialogNewBinding.secondaryView as ButtonRegular).setOnClickListener(
        MainClickHandler(this, 6)
      )
      (rDisconnectDialogNewBinding.primaryView as ButtonRegular).setOnClickListener(
        MainClickHandler(this, 7)
      )
      val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
      dialog.setContentView(rDisconnectDialogNewBinding.root as LinearLayoutCompat)
      val layoutParams = (rDisconnectDialogNewBinding.contentView as LinearLayoutCompat).layoutParams
      layoutParams.width = width
      (rDisconnectDialogNewBinding.contentView as LinearLayoutCompat).layoutParams = layoutParams
      dialog.setCancelable(false)
      dialog.show()
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "showDisconnectDialog", e, "")
    }
  }

  /**
   * Shared by the update and reminder dialogs. It first records the configured version as shown.
   * Text comes from `UPDATE_TEXT` for Farsi, otherwise from `ENGLISH_UPDATE_TEXT`. A forced update
   * hides both dismiss buttons and blocks cancel, leaving only the middle update button. Listener
   * codes differ by `isReminder`: 7/3, 3/0 and 8/4.
   */
  fun showUpdateDialogCommon(isReminder: Boolean) {
    try {
      AppPreferences.SHOWED_APP_VERSION_UPDATE.setFloat(AppPreferences.APP_VERSION.getFloat())
      val dialog = Dialog(this)
      dialog.window?.setDimAmount(0.4f)
      dialog.window?.setBackgroundDrawable(
        android.graphics.drawable.ColorDrawable(
          android.graphics.Color.TRANSPARENT
        )
      )
      val binding = DisconnectDialogBinding.inflateUpdateDialog(dialog.layoutInflater)

      val layout = binding.contentView as LinearLayoutCompat
      val isFarsi = App.language == "fa"
      (binding.statusView as TextViewRegular).text = if (isFarsi) {
        AppPreferences.UPDATE_TEXT.getString()
      } else {
        AppPreferences.ENGLISH_UPDATE_TEXT.getString()
      }
      val isForceUpdate = AppPreferences.FORCE_UPDATE.getBoolean() == true
      val cancelButton = binding.primaryView as ButtonRegular
      val laterButton = binding.secondaryView as ButtonRegular

      // A non-forced dialog can be closed with back, but not by tapping outside.
      if (!isForceUpdate) {
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
      } else {
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        laterButton.visibility = View.GONE
        cancelButton.visibility = View.GONE
        dialog.setCancelable(false)
      }

      laterButton.setOnClickListener(
        DialogButtonListener(dialog, if (isReminder) 7 else 3)
      )
      (binding.middleView as ButtonRegular).setOnClickListener(
        CancelConnectionListener(dialog, this, if (isReminder) 3 else 0)
      )

      cancelButton.setOnClickListener(
        DialogButtonListener(dialog, if (isReminder) 8 else 4)
      )

      val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
      dialog.setContentView(binding.root as LinearLayoutCompat)
      val layoutParams = layout.layoutParams
      layoutParams.width = width
      layout.layoutParams = layoutParams
      dialog.show()
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
    }
  }

  fun showAppUpdateDialog() {
    showUpdateDialogCommon(false)
  }

  fun showAppUpdateReminderDialog() {
    showUpdateDialogCommon(true)
  }


  fun copyAssets( ) {
    try {
      // Prefers the app's external "assets" directory and falls back to a private internal one
      // when external storage is unavailable. The copy runs on `Dispatchers.IO` in
      // `lifecycleScope`, so it is cancelled when the activity is destroyed.
      var extDir = getExternalFilesDir("assets")
      if (extDir == null) { extDir = getDir("assets", Context.MODE_PRIVATE)!! }
      lifecycleScope.launch(Dispatchers.IO, block = CopyAssetsCoroutine(this, extDir.absolutePath, null))
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "copyAssets", e, "")
    }
  }

  /**
   * Scans running services for `V2RayVpnService` in this package. The class name matches
   * case-insensitively and the package exactly. On current Android versions only the app's own
   * services are listed.
   */
  fun isVpnServiceRunning(): Boolean {
    val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
      if (V2RayVpnService::class.java.name.equals(service.service.className, true) &&
        service.service.packageName.equals(packageName, false)) {
        return true
      }
    }
    return false
  }

  /**
   * Built on demand. Both OK and cancel close it through their listeners, and taps outside also
   * cancel it. The cancel button uses the same `connectingAnimation` instance as the connect
   * indicator.
   */
  fun showRateUsDialog() {
    var dialog: Dialog? = null
    var binding: ExitDialogBinding? = null

    try {
      dialog = Dialog(this)
      dialog.window?.setDimAmount(0.4f)
      dialog.window?.setBackgroundDrawable(
        android.graphics.drawable.ColorDrawable(
          android.graphics.Color.TRANSPARENT
        )
      )
      binding = ExitDialogBinding.inflateRateUs(dialog.layoutInflater)

      val layout = binding.footerView as ConstraintLayout
      val tvTitle = binding.titleView as TextViewBold
      val btnOk = binding.actionView as ButtonRegular
      val btnCancel = binding.bodyView as ButtonRegular

      dialog.setCancelable(true)
      dialog.setCanceledOnTouchOutside(true)
      btnCancel.startAnimation(connectingAnimation)

      // Splits the name before "vpn". For example, "livevpn" gives "live" and "vpn", shown as
      // "LIVE VPN" in the title.
      val rawAppName = "livevpn"
      val splitIndex = rawAppName.indexOf("vpn")
      val firstPart = rawAppName.substring(0, splitIndex)
      val secondPart = rawAppName.substring(splitIndex)
      val appLogoName = "${firstPart.uppercase()} ${secondPart.uppercase()}"

      tvTitle.text = getString(R.string.rate_us_title, appLogoName)
      btnOk.setOnClickListener(
        RateUsClickListener(
          dialog,
          binding,
          this,
          appLogoName
        )
      )

      // On a repeat prompt, the title changes and cancel goes to `RateUsAgainClickListener`
      // instead of simply closing.
      if (showRateUsAgain) {
        tvTitle.text = getString(R.string.rate_us_title_again)
        btnCancel.setOnClickListener(
          RateUsAgainClickListener(this, binding, dialog)
        )
      } else {
        btnCancel.setOnClickListener(
          CancelConnectionListener(this, dialog)
        )
      }

      val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
      dialog.setContentView(binding.root as ConstraintLayout)
      val layoutParams = layout.layoutParams
      layoutParams.width = width
      layout.layoutParams = layoutParams
      dialog.show()
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "showRateUsDialog", e, "")
    }
  }

  /**
   * Only when reward ads are available. The rewarded interstitial starts loading before the dialog
   * shows, and its result goes to `RewardedInterstitialLoadCallback(this, 1)`. The action button
   * goes to `MainClickHandler(this, 3)`, and any pending Glide loads on the two images are
   * cleared.
   */
  fun showRewardDialog() {
    try {
      if (!MainActivity.hasRewardAd()) return
      loadRewardedInterstitialDisconnect()
      val dialog = LoadingDialog(this)
      rewardDialog = dialog
      dialog.window?.setDimAmount(0.4f)
      dialog.window?.setBackgroundDrawable(
        android.graphics.drawable.ColorDrawable(
          android.graphics.Color.TRANSPARENT
        )
      )
      rewardDialogBinding = DialogRewardBinding.inflate(dialog.layoutInflater)

      rewardDialog!!.setCancelable(false)
      rewardDialog!!.setCanceledOnTouchOutside(false)
      dialog.setCancelable(false)
      dialog.setContentView(rewardDialogBinding!!.root)
      val layoutParams = rewardDialogBinding!!.container.layoutParams
      rewardDialogBinding!!.container.layoutParams = layoutParams
      rewardDialogBinding!!.actionButton.setOnClickListener(
        MainClickHandler(this, 3)
      )
      rewardDialogBinding?.let { binding ->
        com.bumptech.glide.Glide.with(applicationContext).clear(binding.imageStart)
        com.bumptech.glide.Glide.with(applicationContext).clear(binding.imageEnd)
      }
      dialog.show()
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
    }
  }

  fun loadRewardedInterstitialDisconnect() {
    val rewardAdUnit = AppPreferences.REWARD_AD_UNIT.getString()
    val adRequest = AdManagerAdRequest.Builder().build()

    // The request and its analytics event happen only for a non-empty ad unit. Otherwise the
    // method does nothing.
    if (
      !rewardAdUnit.isNullOrEmpty()
    ) {
      RewardedInterstitialAd.load(
        this,
        rewardAdUnit,
        adRequest,
        RewardedInterstitialLoadCallback(this, 1)
      )

      val bundle = Bundle()
      bundle.putString("label", "RewardedInterstitialDisconnect")
      bundle.putString("detail", "ByVPN")
      AnalyticsLogger.logEvent("RewIntDisReqload84.0", bundle)
    }
  }

  /**
   * Has no `try` block. A null `INTERSTITIAL_DISCONNECT_AD_UNIT` makes the `!!` throw to the
   * caller. The result goes to `InterstitialLoadCallback(this, 1)`.
   */
  fun loadInterstitialDisconnect() {
    val disconnectAdUnit = AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.getString()
    val adRequest = AdManagerAdRequest.Builder().build()

    //For Interstitial
    InterstitialAd.load(
      this,
      disconnectAdUnit!!,
      adRequest,
      InterstitialLoadCallback(this, 1)
    )
    val bundle = Bundle()
    bundle.putString("label", "InterstitialDisconnect")
    bundle.putString("detail", "ByVPN")
    AnalyticsLogger.logEvent("IntDisReqload84.0", bundle)
  }

  /**
   * The result goes to `InterstitialLoadCallback(this, 0)`, which is where the connect flow
   * continues after `checkConnectionState` hands off. A null unit throws at the `!!` and is
   * logged.
   */
  fun loadInterstitialConnectByVpn() {
    try {
      InterstitialAd.load(
        this,
        AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString()!!,
        AdManagerAdRequest.Builder().build(),
        InterstitialLoadCallback(this, 0)
      )
      val bundle = Bundle()
      bundle.putString("label", "Interstitial")
      bundle.putString("detail", "ByVPN")
      FirebaseAnalytics.getInstance(AppContext.getContext()).logEvent("IntConReqLoad84.0", bundle)
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "loadInterstitialConnectByVPN", e, "")
    }
  }

  /**
   * Preferences are marked disconnected and the saved timer is zeroed before code 4 is sent, so
   * state is already consistent if the service call fails. The UI is not touched here.
   */
  fun disConnectV2ray() {
    try {
      AppPreferences.CONNECTION_TIMER.setInt(0)
      AppPreferences.CONNECTION_STATUS.setBoolean(true)
      AppUtils.sendToVpnService(this, 4)
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "disConnectV2ray", e, "")
    }
  }

  fun connectV2ray() {
    try {
      // `prepare` returns null when VPN consent is already held, so the tunnel starts at once.
      // Otherwise the system consent screen is launched.
      val intent = VpnService.prepare(this)
      if (intent == null) {
        startV2Ray()
      } else {
        vpnPermissionLauncher.launch(intent)
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "connectV2ray", e, "")
    }
  }

  fun  startV2Ray() {
    try {
      V2RayServiceManager.startV2Ray(this, false)
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "startV2Ray", e, "")
    }
  }

  fun checkConnectionState() {
    try {
      // With no dialog, `isShowing` is null and the `!!` throws. The outer catch only prints it,
      // so the method ends there, just as it does for a hidden dialog.
      val isShowing = connectingDialog?.isShowing
      if (!isShowing!!) return

      val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network: Network? = connectivityManager.activeNetwork
      if (network == null) {
        return
      }
      try {
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return
        if (!(
              capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
              )
        ) {
          return
        }
      } catch (e: Exception) {
        return
      }
      // Acts only when preferences say connected. With connect interstitials active, it loads the
      // ad and leaves the next step to the load callback.
      if (!AppPreferences.CONNECTION_STATUS.getBoolean()) {
        if (AppPreferences.INT_CON_ACTIVE.getBoolean() &&
          AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
        ) {
          loadInterstitialConnectByVpn()
          return
        }

        // A ping above 8000 ms from `msgReceiver` turns this check into a failure, even though the
        // tunnel is up.
        if (lastPingMs > 8000) {
          showConnectionFailed()
          return
        }

        // Otherwise the dialog is dismissed and the UI goes to connected, but only if the dialog
        // is still visible and the activity is resumed.
        if (
          connectingDialog != null &&
          connectingDialog?.isShowing == true &&
          lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
          dismissDialog(connectingDialog)
          updateRewardButtonVisibility()
          changeUiStateToConnected()
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  fun cancelServerFind() {
    try {
      // Flags and visuals are reset first, in their own catch, so the search is cancelled even if
      // the dialog views are missing.
      serverFinding = false
      updateDialogBinding?.let { binding ->
        com.bumptech.glide.Glide.with(applicationContext).clear(binding.actionView as ImageView)
      }
      AppPreferences.SERVER_FIND.setBoolean(false)
      updateDialogBinding?.let { binding ->
        (binding.titleView as TextViewRegular?)?.text = getText(R.string.server_find_canceled)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

    ServerFinder.cancelSearch()
    try {
      val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network: Network? = connectivityManager.activeNetwork
      if (network != null) {
        val hasTransport = try {
          // A null capabilities result makes the `!!` throw, which counts as no transport.
          val capabilities = connectivityManager.getNetworkCapabilities(network)!!
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
          false
        }
        // With a usable network, ServerSearchCoroutine takes over the dialog. Otherwise the
        // dialog is hidden and the internet error toast is shown.
        if (hasTransport) {
          lifecycleScope.launch(block = ServerSearchCoroutine(this, null))
          return
        }
      }
      updateDialog?.hide()
      Toast.makeText(this, getString(R.string.internet_error), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
      updateDialog?.hide()
      Toast.makeText(this, getString(R.string.internet_error), Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Subscribes five bus streams. Each stream gets a `BusEventHandler` and `MainActionHandler` pair
   * with a matching index from 0 to 4. The fields are filled in order, so an exception part-way
   * leaves the later `lateinit` disposables unset.
   */
  fun subscribeBus() {
    try {
      val serverSelectionEvents = BusRegistry.listen(ServerSelection::class.java)
      val passServerDataObserver = Disposable(BusEventHandler(0, MainActionHandler(this, 0)))
      serverSelectionEvents.subscribe(passServerDataObserver)
      passServerDataDisposable = passServerDataObserver

      val connectionEvents = BusRegistry.listen(ConnectionEvent::class.java)
      val stopProxyServiceObserver = Disposable(BusEventHandler(1, MainActionHandler(this, 1)))
      connectionEvents.subscribe(stopProxyServiceObserver)
      stopProxyServiceDisposable = stopProxyServiceObserver

      val connectionStartEvents = BusRegistry.listen(ConnectionStartEvent::class.java)
      val startAutoConnectObserver = Disposable(BusEventHandler(2, MainActionHandler(this, 2)))
      connectionStartEvents.subscribe(startAutoConnectObserver)
      startAutoConnectProcessDisposable = startAutoConnectObserver

      val adEvents = BusRegistry.listen(AdEvent::class.java)
      val dismissedSmdObserver = Disposable(BusEventHandler(3, MainActionHandler(this, 3)))
      adEvents.subscribe(dismissedSmdObserver)
      handleDismissedSMD = dismissedSmdObserver

      val adCacheEvents = BusRegistry.listen(AdCache::class.java)
      val timeRewardObserver = Disposable(BusEventHandler(4, MainActionHandler(this, 4)))
      adCacheEvents.subscribe(timeRewardObserver)
      startTimeRewardProcessDisposable = timeRewardObserver
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "subscribeBus", e, "")
    }
  }

  /**
   * The menu list uses a fixed-size vertical `LinearLayoutManager`. Item taps go through
   * `MenuTouchListener` to `MenuItemClickHandler(this, 3)`, and the header menu button goes to
   * `MainClickHandler(this, 4)`.
   */
  fun setupMenuRecyclerview() {
    try {
      mainBinding!!.rvMenu.layoutManager = LinearLayoutManager(this)
      mainBinding!!.rvMenu.setHasFixedSize(true)
      mainBinding!!.rvMenu.addOnItemTouchListener(MenuTouchListener(this, MenuItemClickHandler(this, 3)))
      setupServerList()
      mainBinding!!.menuHeader.ivMenuButton.setOnClickListener(
        MainClickHandler(this, 4)
      )
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "setupMenuRecyclerview", e, "")
    }
  }

  /**
   * Four fixed entries in this order: worldwide, UK, USA, help. The adapter is replaced on every
   * call.
   */
  fun setupServerList() {
    val list = arrayListOf(
      ListItem(
        R.drawable.ic_worldwide,
        getString(R.string.saber_server)
      ),
      ListItem(
        R.drawable.ic_uk, getString(R.string.london_server)
      ),
      ListItem(
        R.drawable.ic_usa, getString(R.string.usa_server)
      ),
      ListItem(
        R.drawable.ic_server_help, getString(R.string.server_help)
      )
    )
    adapter = ServerAdapter().apply {
      items = list
    }
    mainBinding!!.rvMenu.adapter = adapter
    adapter.notifyDataSetChanged()
  }

  /**
   * Registers the eight receivers that `onDestroy` unregisters alongside `msgReceiver`. On API 33+
   * `ReceiverCompat` handles registration. Below that, `ContextCompat` registers them as not
   * exported, except `connectivityReceiver`, which listens for the system `CONNECTIVITY_CHANGE`
   * broadcast.
   */
  fun registerReceivers(){
    if (Build.VERSION.SDK_INT >= 33) {
      ReceiverCompat.register(this, timeUpdateReceiver, IntentFilter(ConnectionTimerService.TIMER_UPDATED))
      ReceiverCompat.register(this, speedReceiver, IntentFilter("livevpnPublishDownloadUploadSpeedIntentFilter"))
      ReceiverCompat.register(this, stopV2rayReceiver, IntentFilter("livevpnStopV2rayServiceAndDisconnectIntentFilter"))
      ReceiverCompat.register(this, startV2rayReceiver, IntentFilter("livevpnStartV2rayServiceAndShowNotificationIntentFilter"))
      ReceiverCompat.register(this, connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
      ReceiverCompat.register(this, changeUiConnectedReceiver, IntentFilter("livevpnchangeUiStateToConnectedBroadCastIntentFilter"))
      ReceiverCompat.register(this, connectV2rayReceiver, IntentFilter("livevpnconnectV2rayBroadCastIntentFilter"))
      ReceiverCompat.register(this, checkConnectActivityReceiver, IntentFilter("livevpncheckConnectActivitySeenIntentFilter"))
    } else {
      ContextCompat.registerReceiver(this, timeUpdateReceiver, IntentFilter(ConnectionTimerService.TIMER_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, speedReceiver, IntentFilter("livevpnPublishDownloadUploadSpeedIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, stopV2rayReceiver, IntentFilter("livevpnStopV2rayServiceAndDisconnectIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, startV2rayReceiver, IntentFilter("livevpnStartV2rayServiceAndShowNotificationIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
      registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
      ContextCompat.registerReceiver(this, changeUiConnectedReceiver, IntentFilter("livevpnchangeUiStateToConnectedBroadCastIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, connectV2rayReceiver, IntentFilter("livevpnconnectV2rayBroadCastIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
      ContextCompat.registerReceiver(this, checkConnectActivityReceiver, IntentFilter("livevpncheckConnectActivitySeenIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
  }

  fun initViews() {
    try {
      mainBinding!!.ivLogo.setImageResource(R.drawable.logo_card)
      mainBinding!!.headerBadge.visibility = View.GONE
      mainBinding!!.rewardButton.visibility = View.GONE
      initViewsBasedOnSelectedLanguage()
      mainBinding!!.tvVersion.text = "${resources.getString(R.string.server_list_version)} 84.0"
      // Integer division. For example, a limit of 1800 s shows "+ 30 Mins", and 90 s shows "+ 1
      // Mins".
      val mins = (AppPreferences.USER_CONNECTION_LIMIT.getInt() / 60)
      mainBinding!!.tvRewardTime.text = "+ ${mins} Mins"
      mainBinding!!.menuHeader.ivMenuButton.visibility = View.VISIBLE
      mainBinding!!.menuHeader.ivMenuBack.visibility = View.GONE
      // The default server image is shown until a location is chosen; its load listener is
      // `DelayedRunnable(0)`.
      mainBinding!!.ivCountryFlag.load(R.drawable.img_server3) {
        try {
          error(R.drawable.img_server3)
          listener(DelayedRunnable(0))
          build()
        } catch (e: Exception) {
          ErrorLogger.logError(logTag, "initViews", e, "ivCountryFlag.load")
        }
      }
      // The server selector, connect button and connecting indicator map to `MainClickHandler`
      // codes 0, 1 and 2.
      mainBinding!!.serverSelector.setOnClickListener(
        MainClickHandler(this, 0)
      )
      mainBinding!!.ivConnectButton.setOnClickListener(
        MainClickHandler(this, 1)
      )
      mainBinding!!.ivConnecting.setOnClickListener(
        MainClickHandler(this, 2)
      )
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "initViews", e, "")
    }
  }

  fun initViewsBasedOnSelectedLanguage() {
    try {
      // The Farsi layout swaps four images and backgrounds for their `_fa` or Farsi-specific
      // variants; any other language gets the default set.
      if (App.language == "fa") {
        mainBinding!!.warningBackground.setBackgroundResource(R.drawable.ic_warning_ch_fa)
        mainBinding!!.ivConnecting.setImageResource(R.drawable.img_connectingbutton_fa)
        mainBinding!!.ivConnectButton.setImageResource(R.drawable.img_disconnectedbutton_fa)
        mainBinding!!.rewardBackground.setBackgroundResource(R.drawable.gradient_rewarded)
      } else {
        mainBinding!!.ivConnecting.setImageResource(R.drawable.img_connectingbutton)
        mainBinding!!.warningBackground.setBackgroundResource(R.drawable.ic_warning_ch)
        mainBinding!!.rewardBackground.setBackgroundResource(R.drawable.gradient_rewarded_en)
        mainBinding!!.ivConnectButton.setImageResource(R.drawable.img_disconnectedbutton)
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "initViewsBasedOnSelectedLanguage", e, "")
    }
  }

  fun startTimer() {
    try {
      if (::timerServiceIntent.isInitialized) {
        // The timer service starts counting from the saved `CONNECTION_TIMER` value. Before
        // `onCreate` creates the intent, this does nothing.
        timerServiceIntent.putExtra(ConnectionTimerService.TIME_EXTRA, AppPreferences.CONNECTION_TIMER.getInt())
        startService(timerServiceIntent)
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "startTimer", e, "")
    }
  }

  fun stopTimer(){
    try {
      stopService(timerServiceIntent)
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "stopTimer", e, "")
    }
  }
  fun resetTimer() {
    try {
      stopTimer()
      connectionSeconds = 0
      // Shows "00:00:00", since every field of 0 is zero.
      mainBinding!!.tvTimer.text = String.format(
        "%02d:%02d:%02d", (connectionSeconds % 86400) / 3600, (connectionSeconds % 3600) / 60,
        connectionSeconds % 60
      )
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "resetTimer", e, "")
    }
  }

  fun stopConnectingAnimation() {
    // Clears the animation from the view and resets the shared instance. An uninitialized
    // `connectingAnimation` throws, which its callers' catch blocks handle.
    mainBinding!!.ivConnecting.clearAnimation()
    connectingAnimation.cancel()
    connectingAnimation.reset()
  }

  fun updateRewardButtonVisibility() {
    // A forced update hides the reward button no matter how ads are configured. Otherwise the
    // button is visible exactly when `hasRewardAd` is true.
    if ("84.0".toFloat() < AppPreferences.APP_VERSION.getFloat() &&
      AppPreferences.FORCE_UPDATE.getBoolean() == true
    ) {
      mainBinding!!.rewardButton.visibility = View.GONE
      return
    }
    if (MainActivity.hasRewardAd()) {
      mainBinding!!.rewardButton.visibility = View.VISIBLE
    } else {
      mainBinding!!.rewardButton.visibility = View.GONE
    }
  }

  override fun onBackPressed() {
    // Sends the task to the background instead of finishing, so the activity, its receivers and
    // its timers stay alive.
    moveTaskToBack(true)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Edge-to-edge drawing is set before `super.onCreate`. `InsetsListener(1)` on the drawer then
    // applies the insets.
    AppUtils.setDecorFitsSystemWindows(
      window,
      false
    )
    super.onCreate(savedInstanceState)
    try {
      timerServiceIntent = Intent(applicationContext, ConnectionTimerService::class.java)
      mainBinding = MainBinding.inflate(layoutInflater)
      // In smart-ad mode the screen goes full-screen. Below API 30, `requestWindowFeature` must
      // run before `setContentView`, which is why this block comes first.
      if (AppPreferences.smartAdsScenario.getBoolean()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          window.decorView.windowInsetsController?.hide(
            WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
          )
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          requestWindowFeature(Window.FEATURE_NO_TITLE)
          window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
          )
        }
      }
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      window.setStatusBarColor(Color.TRANSPARENT)
      window.setNavigationBarColor(Color.TRANSPARENT)
      setContentView(mainBinding!!.drawerLayout)
      ViewCompat.setOnApplyWindowInsetsListener(mainBinding!!.drawerLayout, InsetsListener(1))
      // Each new launch starts with the seen flag cleared.
      AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(false)
      val msgFilter = IntentFilter(V2RayVpnService.ACTION_ACTIVITY)
      // `msgReceiver` is registered here rather than in `registerReceivers`. It still needs the
      // matching unregister in `onDestroy`.
      if (Build.VERSION.SDK_INT >= 33) {
        ReceiverCompat.register(this, msgReceiver, msgFilter)
      } else {
        ContextCompat.registerReceiver(this, msgReceiver, msgFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
      }
      try {
        // Android 8.0 gets an unspecified orientation, other versions are locked to portrait
        requestedOrientation = when (Build.VERSION.SDK_INT) {
          Build.VERSION_CODES.O -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
          else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
      } catch (e: Exception) {
        ErrorLogger.logError(logTag, "OnCreate", e, "")
      }
      if (AppPreferences.LANGUAGE_SELECTED.getBoolean() && AppPreferences.IS_IRANIAN_USER.getBoolean()) {
        askNotificationPermission()
      } else {
        askNotificationPermission()
      }
      // Loaded before `initViews` and the state restore below, because both the connected and
      // disconnected transitions can use it.
      connectingAnimation = AnimationUtils.loadAnimation(
        this,
        R.anim.net
      )
      initViews()

      val connectivityManager =
        this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network: Network? = connectivityManager.activeNetwork
      // The Firebase messaging token is requested only with a usable network, and
      // `FirebaseTokenListener(this)` receives it. In every other case, including a failed
      // capability lookup, a toast reports the internet error.
      if (network != null) {
        try {
          val capabilities = connectivityManager.getNetworkCapabilities(network)!!
          if (
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
          ) {
            try {
              FirebaseAnalytics.getInstance(this)
              FirebaseMessaging.getInstance().token.addOnCompleteListener(FirebaseTokenListener(this))
            } catch (e: Exception) {
              ErrorLogger.logError(logTag, "initFireBase", e, "FirebaseMessaging.getInstance()")
            }
          } else {
            Toast.makeText(this, getString(R.string.internet_error), Toast.LENGTH_LONG).show()
          }
        } catch (e: Exception) {
          Toast.makeText(this, getString(R.string.internet_error), Toast.LENGTH_LONG).show()
        }
      } else {
        Toast.makeText(this, getString(R.string.internet_error), Toast.LENGTH_LONG).show()
      }

      // Receivers and bus subscriptions must be in place before the state restore below, because
      // that restore can trigger service messages.
      copyAssets()
      subscribeBus()
      registerReceivers()
      setupMenuRecyclerview()
      observeViewModel()
      // If the VPN service is not running, a stale "connected" flag is overwritten, so the screen
      // opens as disconnected.
      if(!isVpnServiceRunning()) {
        AppPreferences.CONNECTION_STATUS.setBoolean(true)
      }
      // For a restored connection without auto-connect, `SELECTED_LOCATION` must hold
      // `LocationModel` JSON and `SELECTED_LOCATION_SERVER_INDEX` a valid index. Otherwise the
      // exception reaches the outer catch and the rest of `onCreate` is skipped.
      if (!AppPreferences.CONNECTION_STATUS.getBoolean()) {
        if (!AppPreferences.AUTO_CONNECT.getBoolean()) {
          val selectedLocation =
            Gson().fromJson(
              AppPreferences.SELECTED_LOCATION.getString(),
              LocationModel::class.java
            ) as LocationModel

          this.selectedLocation = selectedLocation

          mainBinding!!.tvServerName.text = selectedLocation.name
          mainBinding!!.ivCountryFlag.load(selectedLocation.flagUrl) {
            error(R.drawable.img_server3)
            listener(DelayedRunnable(3))
            build()
          }
          mainBinding!!.tvServerLocation.visibility = View.VISIBLE
          mainBinding!!.tvServerLocation.text = selectedLocation.servers[AppPreferences.SELECTED_LOCATION_SERVER_INDEX.getInt()].name
        }
        changeUiStateToConnected()
      } else {
        // The disconnected branch also restores the base limit and zeroes the saved timer,
        // matching what `stopV2rayReceiver` does.
        changeUiStateToDisConnected()
        AppPreferences.USER_CONNECTION_LIMIT_INCREASED.setInt(
          AppPreferences.USER_CONNECTION_LIMIT.getInt()
        )
        AppPreferences.CONNECTION_TIMER.setInt(0)
      }

      mainBinding!!.rewardButton.setOnClickListener(
        MainClickHandler(
          this, 8
        )
      )
      // The button starts hidden even when connected. `timeUpdateReceiver` or
      // `updateRewardButtonVisibility` reveals it later.
      mainBinding!!.rewardButton.visibility = View.GONE

      if (AppPreferences.smartAdsScenario.getBoolean()) {
        AppUtils.sendToVpnService(this, 9990)
      }

      AppPreferences.APP_LAUNCH_COUNT.setInt(AppPreferences.APP_LAUNCH_COUNT.getInt() + 1)
      checkAppUpdate()
      // Auto-connect hides all server-selection views, so the user cannot pick a location.
      if (AppPreferences.AUTO_CONNECT.getBoolean()) {
        mainBinding!!.tvServerName.visibility = View.GONE
        mainBinding!!.ivCountryFlag.visibility = View.GONE
        mainBinding!!.serverSelectorIcon.visibility = View.GONE
        mainBinding!!.tvServerLocation.visibility = View.GONE
        mainBinding!!.serverSelector.visibility = View.GONE
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "onCreate", e, "")
    }
  }

  override fun onUserEarnedReward(rewardItem: RewardItem) {
    try {
      val limit = AppPreferences.USER_CONNECTION_LIMIT.getInt()
      // The granted time doubles from the base limit, not from the current value. For example,
      // 1800 becomes 3600, and the session now ends at 3595 s. Since base < increased afterwards,
      // `timeUpdateReceiver` does not show the button again. Code 1003 tells the service.
      AppPreferences.USER_CONNECTION_LIMIT_INCREASED.setInt(limit * 2)
      mainBinding!!.rewardButton.visibility = View.GONE
      AppUtils.sendToVpnService(this, 1003)
      Toast.makeText(this, R.string.rewarded_ads_success, Toast.LENGTH_LONG).show()
      AppUtils.logAdShown(this, "reward")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onStart() {
    super.onStart()
    // Coming back to the screen cancels any finish scheduled by `onStop`.
    finishHandler.removeCallbacks(finishRunnable)
    Log.d("FINISH_RUNNABLE", "Callbacks have been removed!")
  }

  override fun onStop() {
    super.onStop()
    // Timeouts are cancelled and a visible connect dialog ends the tunnel, since its ad flow
    // cannot go on while stopped.
    dismissDialog(pingDialog)
    pingDialog = null
    if (connectingTimeoutRunnable != null) {
      delayHandler.removeCallbacks(connectingTimeoutRunnable!!)
    }

    connectingTimeoutRunnable = null
    if (
      connectingDialog != null &&
      connectingDialog?.isShowing == true
    ) {
      disConnectV2ray()
    }

    dismissDialog(connectingDialog)
    connectingDialog = null
    Log.d("ASAS", "onStop - ${AppPreferences.smartAdsScenario.getBoolean()}")

    val isSmartAdActive =
      AppPreferences.INT_SMART_CON_ACTIVE.getBoolean()
    Log.d(
      "RIS",
      "onStop -> \nisOnConnectingState = $isConnecting \n" +
          "resumeAfterOnStop = $resumeAfterStop \n" +
          "isOnConnectedState = $isConnected \n" +
          "canShowIntC = $loadingDialogShown \n" +
          "isIranian = ${AppPreferences.IS_IRANIAN_USER.getBoolean()} \n" +
          "handleDismissedSMD = $smdDismissed \n" +
          " getSmartAd = ${AdCache.smartAd} \n" +
          " smartActive = $isSmartAdActive"
    )

    // Finishes at once for an Iranian user who is neither connected nor mid-connect (or had the ad
    // dialog up), when no connection was made, no smart ad is cached, no smart dismissal was
    // recorded and smart interstitials are active. Example: isConnected=false, isConnecting=false,
    // resumeAfterStop=false, Iranian, smart active, no cached ad, smdDismissed=false gives finish.
    if (
      !isConnected &&
      (!isConnecting || loadingDialogShown) &&
      !resumeAfterStop &&
      AppPreferences.IS_IRANIAN_USER.getBoolean() &&
      !smdDismissed &&
      AdCache.smartAd == null &&
      isSmartAdActive
    ) {
      smdDismissed = false
      this@MainActivity.finish()
    } else if (
      !isConnecting &&
      (isConnected || !resumeAfterStop) &&
      AppPreferences.IS_IRANIAN_USER.getBoolean() &&
      AppPreferences.RESTART_TIME_LIMIT_ENABLED.getBoolean()
    ) {
      // Otherwise, when idle or connected and the restart limit is enabled, finishing is delayed.
      // For example, `RESTART_TIME_LIMIT` = 300 gives 300000 ms, unless `onStart` cancels it
      // first.
      finishHandler.postDelayed(
        finishRunnable,
        AppPreferences.RESTART_TIME_LIMIT.getInt() * 1000L
      )
      Log.d("FINISH_RUNNABLE", "starting the process!")
    }
  }

  override fun onResume() {
    super.onResume()
    try {
      viewModel.refreshState()
      // This instance becomes the connectivity callback. `onDestroy` clears it only if no newer
      // instance has replaced it.
      ConnectivityReceiver.connectionListener = this@MainActivity
      mainBinding!!.loadingOverlay.visibility = View.GONE
      isPaused = false
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onPause() {
    super.onPause()
    isPaused = true
  }

  override fun onDestroy() {
    // Each `lateinit` disposable set in `subscribeBus` is disposed once. `isDisposed` guards
    // against a second dispose.
    if (!passServerDataDisposable.isDisposed()) {
      DisposableHelper.dispose(passServerDataDisposable)
    }
    if (!stopProxyServiceDisposable.isDisposed()) {
      DisposableHelper.dispose(stopProxyServiceDisposable)
    }
    if (!startAutoConnectProcessDisposable.isDisposed()) {
      DisposableHelper.dispose(startAutoConnectProcessDisposable)
    }
    if (!handleDismissedSMD.isDisposed()) {
      DisposableHelper.dispose(handleDismissedSMD)
    }
    if (!startTimeRewardProcessDisposable.isDisposed()) {
      DisposableHelper.dispose(startTimeRewardProcessDisposable)
    }
    mainBinding = null
    rewardedInterstitialAd = null
    dismissDialog(pingDialog)
    pingDialog = null
    dismissDialog(connectingDialog)
    connectingDialog = null
    // A cached smart ad kept the tunnel running past `changeUiStateToDisConnected`, so it is
    // stopped here.
    if (AdCache.smartAd != null) {
      disConnectV2ray()
    }
    // Every receiver registered in `registerReceivers` plus `msgReceiver` from `onCreate`, nine in
    // total. Unregistering one that was never registered throws `IllegalArgumentException`.
    unregisterReceiver(timeUpdateReceiver)
    unregisterReceiver(speedReceiver)
    unregisterReceiver(stopV2rayReceiver)
    unregisterReceiver(connectivityReceiver)
    unregisterReceiver(startV2rayReceiver)
    unregisterReceiver(changeUiConnectedReceiver)
    unregisterReceiver(connectV2rayReceiver)
    unregisterReceiver(checkConnectActivityReceiver)
    unregisterReceiver(msgReceiver)
    if (ConnectivityReceiver.connectionListener === this) ConnectivityReceiver.connectionListener = null
    super.onDestroy()
  }

  fun askNotificationPermission() {
    try {
      // The request is made only on API 33+, when the permission is not granted
      // (`PERMISSION_GRANTED` is 0) and the system wants no rationale. When a rationale is
      // expected, nothing is requested.
      if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != 0 &&
        !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
      ) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
    } catch (e: Exception) {
      ErrorLogger.logError(logTag, "askNotificationPermission", e, "")
    }
  }

}
