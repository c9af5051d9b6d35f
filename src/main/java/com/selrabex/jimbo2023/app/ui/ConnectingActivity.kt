/*
 * Screen shown while a VPN connection is set up; it ends in either a connected state or a
 * cannot-connect state. onCreate picks one of three paths from preferences: load a connect
 * interstitial over the current network, ask the VPN service for a ping, or check the network
 * directly. Ping replies arrive as ACTION_ACTIVITY broadcasts handled by mMsgReceiver, which
 * retries bad readings and then accepts or rejects the latency. Delayed ActivityRunnable tasks and
 * ConnectButtonListener objects receive this activity with an integer code. Flags such as
 * connected, keepConnecting and toastShown, and the field pingLatency, are shared across these
 * callbacks. Most exits go through handleForceUpdateOrFinish, which may keep the screen open.
 */
package com.selrabex.jimbo2023.app.ui

import androidx.appcompat.app.AppCompatActivity
import connecting.ActivityRunnable
import app.ads.ConnectButtonListener
import app.ads.ConnectingInterstitialLoadCallback
import app.ads.ReceiverCompat

import databinding.ActivityConnectingBinding

import prefs.AppPreferences

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService

import core.AppContext

import logging.ErrorLogger

import dagger.hilt.android.AndroidEntryPoint

import java.util.Locale

@AndroidEntryPoint(AppCompatActivity::class)
class ConnectingActivity : OnUserEarnedRewardListener, Hilt_ConnectingActivity() {
	val logTag = "ConnectingActivity"
	val adTag = "ConnectingActivity"

	/**
	 * Read only in onPause; while it is set, leaving the screen neither stops the service nor
	 * finishes.
	 */
	var keepConnecting = false
	var pingMeasured = false
	var cannotConnect = false
	/**
	 * Set once the connection is accepted; it also stops onPause from sending the stop broadcast.
	 */
	var connected = false

	var toastShown = false
	var loadingShown = false
	var pingRetryCount = 0
	/**
	 * Set in onDestroy so that checkNetworkForConnect returns early once the binding has been
	 * cleared.
	 */
	private var isDestroyed = false
	/**
	 * Latency in milliseconds from the last ping reply. It stays 0 until a reply arrives, and
	 * onPingMeasured accepts 0 because 0 <= 8000.
	 */
	var pingLatency = 0L

	/**
	 * Set by a successful ping toast or by the cannot-connect state. showPingResult displays it
	 * only when it is non-null.
	 */
	var connectionText: String? = null
	var interstitialAd: InterstitialAd? = null
	var binding: ActivityConnectingBinding? = null

	private val mMsgReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			val key: Int? = intent?.getIntExtra("key", 0)
			// Only messages with key 61 are handled. A missing key reads as 0 and is ignored.
			if (key == 61) {
				binding!!
				try {
					Log.e(
						"mMsgReceiver",
						"$logTag MSG_MEASURE_DELAY_SUCCESS : " + intent!!.getStringExtra("content")
					)
					val content = intent.getStringExtra("content")!!
					// The content must be a decimal integer. Anything else throws
					// NumberFormatException, which the catch logs.
					pingLatency = content.toLong()
					// A reading of -1 or 0 asks the service again with code 6 while pingRetryCount
					// is 0 to 3. On the fifth bad reply the count is 4 and the code falls through.
					// At that point -1 reaches the cannot-connect state, while 0 passes the check
					// below as a success.
					if (pingLatency == -1L || pingLatency.toInt() == 0) {
						if (pingRetryCount < 4) {
							AppUtils.sendToVpnService(this@ConnectingActivity, 6)
							pingRetryCount++
							return
						}
					}
					// Only a latency from 0 to 7999 counts as success. For example, 120 shows the
					// toast once, while 9000 goes to the cannot-connect state.
					if (pingLatency != -1L && pingLatency < 8000) {
						// After the first successful toast, later successful replies change
						// nothing.
						if (!toastShown) {
							toastShown = true
							connectionText = getString(R.string.connection_msg, pingLatency)
							Toast.makeText(
								this@ConnectingActivity, connectionText,
								Toast.LENGTH_LONG
							).show()
							// With CONNECTION_PING on, the next step is posted as ActivityRunnable
							// code 3, two seconds after the toast.
							if (AppPreferences.CONNECTION_PING.boolean) {
								Handler(Looper.getMainLooper()).postDelayed(
									ActivityRunnable(this@ConnectingActivity, 3), 2000
								)
								return
							}
						}
					} else {
						changeUIstateToCannotConnect()
					}
				} catch (e: Exception) {
					ErrorLogger.log(logTag, "mMsgReceiver", e, "")
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// From API 28, WebView needs a separate data directory per process. When this runs in a
		// process whose name differs from the package name, that name becomes the suffix.
		if (Build.VERSION.SDK_INT >= 28) {
			val activityManager =
				this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			val runningProcesses = activityManager.runningAppProcesses
			var processName: String? = null
			for (process in runningProcesses) {
				if (process.pid == android.os.Process.myPid()) {
					processName = process.processName
					break
				}
			}
			if (packageName != processName && processName != null)
				WebView.setDataDirectorySuffix(processName)
		}

		try {
			binding = ActivityConnectingBinding.inflate(layoutInflater)
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
			setContentView(binding!!.root)
			binding!!.closeButton.visibility = View.INVISIBLE
			binding!!.actionButton.visibility = View.INVISIBLE
			try {
				// Only API 26 leaves orientation unspecified; every other version locks portrait.
				// A failure here is logged and onCreate carries on.
				requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				} else {
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				}
			} catch (e: Exception) {
				ErrorLogger.log(logTag, "OnCreate", e, "")
			}

			try {
				if (Build.VERSION.SDK_INT >= 33) {
					ReceiverCompat.register(
						this, mMsgReceiver, IntentFilter(
							V2RayVpnService.ACTION_ACTIVITY
						)
					)
				} else {
					registerReceiver(
						mMsgReceiver,
						IntentFilter(V2RayVpnService.ACTION_ACTIVITY)
					)
				}

				val hasConfig = this.intent.hasExtra("Config")

				AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.boolean = true
				isDestroyed = false
				toastShown = false
				if (hasConfig) {
					this.intent.getStringExtra("Config")!!
				}
				binding!!.statusText.setText(resources.getString(R.string.connecting))
			} catch (e: Exception) {
				ErrorLogger.log(logTag, "onCreate", e, "")
			}
		} catch (e: Exception) {
			ErrorLogger.log(logTag, "onCreate", e, "")
		}
		// Every button gets the same listener class with its own code: 0 for action, 1 for
		// secondary, 2 for close.
		binding!!.actionButton.setOnClickListener(ConnectButtonListener(this, 0))
		binding!!.secondaryButton.setOnClickListener(ConnectButtonListener(this, 1))
		binding!!.closeButton.setOnClickListener(ConnectButtonListener(this, 2))


		// Without LOAD_ADS_BY_VPN, the interstitial is requested right away on the current network
		// and tagged "WithOutVPN". With it, CONNECTION_PING asks the service for a ping; otherwise
		// checkNetworkForConnect decides.
		if (!AppPreferences.LOAD_ADS_BY_VPN.boolean) {
			val cm =
				this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			val network: Network? = cm.activeNetwork
			var isConnected = false

			if (network != null) {
				try {
					val capabilities = cm.getNetworkCapabilities(network)!!
					// The network counts as connected only if the active network has cellular,
					// Wi-Fi or VPN transport. Null capabilities throw at the !! and leave
					// isConnected false.
					isConnected =
						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
								capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
								capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
				} catch (ignored: Exception) {
				}
			}
			val intConWithoutVpnAdUnit = AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT
			if (isConnected) {
				if (AppPreferences.INT_CON_ACTIVE.boolean && intConWithoutVpnAdUnit.string != null) {
					try {
						val adUnit = intConWithoutVpnAdUnit.string!!
						val adRequest = AdManagerAdRequest.Builder().build()
						InterstitialAd.load(
							this, adUnit, adRequest,
							ConnectingInterstitialLoadCallback(this, 1)
						)
						val params = Bundle()
						params.putString("label", "Interstitial")
						params.putString("detail", "WithOutVPN")
						val analytics = FirebaseAnalytics.getInstance(AppContext.get())
						analytics.logEvent("IntConReqLoad84.0", params)
					} catch (e: java.lang.Exception) {
						ErrorLogger.log(
							logTag, "loadInterstitialConnectWithoutVPN",
							e, ""
						)
					}
				} else {
					// With the interstitial off or no ad unit stored, the connected state is shown
					// at once without an ad.
					showPingResult()
					Log.d("TCC", "1")
				}
			}

			binding!!.adFrame.visibility = View.GONE
		} else if (AppPreferences.CONNECTION_PING.boolean) {
			AppUtils.sendToVpnService(this, 6)
		} else {
			checkNetworkForConnect()
		}

		// CONNECT_DELAY is in seconds; for example, 5 posts ActivityRunnable code 1 after 5000 ms.
		// A value of 0 or less posts nothing.
		val connectDelayPref = AppPreferences.CONNECT_DELAY
		if (connectDelayPref.int > 0) {
			Handler(Looper.getMainLooper()).postDelayed(
				ActivityRunnable(this, 1),
				(connectDelayPref.int * 1000).toLong()
			)
		}
	}

	fun checkNetworkForConnect() {
		try {
			if (isDestroyed) return
			binding!!.adFrame.visibility = View.GONE
			val cm =
				this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			val network: Network? = cm.activeNetwork
			var isConnected = false

			if (network != null) {
				try {
					val capabilities =
						cm.getNetworkCapabilities(network)!!
					isConnected =
						capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
								capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
								capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
				} catch (ignored: Exception) {
				}
			}

			// Acts only when a usable transport exists and CONNECTION_STATUS is false. Otherwise
			// this call changes nothing but hiding the ad frame.
			if (isConnected && !AppPreferences.CONNECTION_STATUS.boolean) {
				if (AppPreferences.INT_CON_ACTIVE.boolean && AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.string != null) {
					loadInterstitialConnectByVPN()
				} else {
					onPingMeasured()
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	fun loadInterstitialConnectByVPN() {
		try {
			// Both callers check for null before calling; with no ad unit stored, this !! throws
			// and the catch logs it.
			val adUnit = AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.string!!
			val adRequest = AdManagerAdRequest.Builder().build()
			InterstitialAd.load(
				this, adUnit, adRequest,
				ConnectingInterstitialLoadCallback(
					this, 0
				)
			)

			val params = Bundle()
			params.putString("label", "Interstitial")
			params.putString("detail", "ByVPN")
			val analytics = FirebaseAnalytics.getInstance(AppContext.get())
			// Uses the same event name as the request made without the VPN; only the "detail"
			// value tells the two apart.
			analytics.logEvent("IntConReqLoad84.0", params)
		} catch (e: java.lang.Exception) {
			ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "")
		}
	}

	/**
	 * Does nothing until interstitialAd has been assigned. When LOAD_ADS_BY_VPN is on and
	 * CLICK_TO_CON is off, showing the ad also posts ActivityRunnable code 2 one second later.
	 */
	fun showInterstitial() {
		interstitialAd?.let {
			it.show(this@ConnectingActivity)
			if (!AppPreferences.CLICK_TO_CON.boolean) {
				if (AppPreferences.LOAD_ADS_BY_VPN.boolean) {
					Handler(Looper.getMainLooper())
						.postDelayed(
							ActivityRunnable(this@ConnectingActivity, 2),
							(1000).toLong()
						)
				}
			}
		}
	}

	public override fun onDestroy() {
		binding = null
		interstitialAd = null
		isDestroyed = true
		unregisterReceiver(mMsgReceiver)
		super.onDestroy()
	}

	override fun onPause() {
		super.onPause()
		// Leaving the screen before it is connected, and without keepConnecting, stops the VPN
		// service and exits or stays open as handleForceUpdateOrFinish decides.
		if (!connected && !keepConnecting) {
			Log.d("ROBIN", "2")
			sendBroadcast(
				Intent("livevpnStopV2rayServiceAndDisconnectIntentFilter")
			)
			handleForceUpdateOrFinish()
		}
	}

	fun showPingResult() {
		// Set even when the checks below return early without changing the UI.
		pingMeasured = true
		val cm =
			this@ConnectingActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val network: Network? = cm.activeNetwork
		network?.let {
			try {
				val capabilities =
					cm.getNetworkCapabilities(it)!!
				// A null network, or one without cellular, Wi-Fi or VPN transport, leaves the
				// screen in its connecting state.
				if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
					!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
					!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
				) {
					return
				}
			} catch (ignored: Exception) {
				return
			}
			binding!!.statusText.setText(resources.getString(R.string.connected))
			binding!!.progressBar.visibility = View.GONE
			// With CLICK_TO_CON off, the connection counts as done and the interstitial is shown
			// at once. With it on, the action button stays visible for the user to continue.
			if (!AppPreferences.CLICK_TO_CON.boolean) {
				connected = true
				binding!!.actionButton.visibility = View.GONE
				showInterstitial()
			} else {
				binding!!.actionButton.visibility = View.VISIBLE
			}
			binding!!.actionButton.setTextColor(Color.GREEN)
			binding!!.closeButton.visibility = View.VISIBLE
			connectionText?.let { connectionText ->
				binding!!.connectionTextView.visibility = View.VISIBLE
				binding!!.connectionTextView.text = connectionText
			}
		}
	}

	override fun onResume() {
		super.onResume()
		AppPreferences.IS_CONNECTING_ACTIVITY_NOT_SEEN.boolean = true
	}

	fun showLoadingState() {
		loadingShown = true
		binding!!.closeButton.visibility = View.VISIBLE
		binding!!.progressBar.visibility = View.GONE
		binding!!.loadingText.visibility = View.VISIBLE
		binding!!.failureImage.visibility = View.GONE
		binding!!.statusText.visibility = View.GONE
		binding!!.connectionTextView.visibility = View.GONE
		binding!!.actionButton.visibility = View.GONE
		binding!!.loadingLayout.visibility = View.VISIBLE
		binding!!.loadingImage.visibility = View.VISIBLE
	}

	fun changeUIstateToCannotConnect() {
		try {
			this@ConnectingActivity.connectionText =
				getString(R.string.connection_msg_fail, pingLatency.toString())
			// AUTO_CONNECT decides what happens after a failure. When it is on, the button offers
			// another server and ActivityRunnable code 0 runs after 1.5 s. When it is off, the
			// service is told to stop and the screen exits.
			val autoConnect = AppPreferences.AUTO_CONNECT
			if (autoConnect.boolean) {
				binding!!.actionButton.text = getString(R.string.try_other_server)
			} else {
				binding!!.actionButton.text = getString(R.string.try_again)
			}

			binding!!.closeButton.visibility = View.GONE
			binding!!.actionButton.setTextColor(Color.RED)
			binding!!.statusText.text = getString(R.string.not_connection)
			binding!!.failureImage.visibility = View.VISIBLE
			binding!!.progressBar.visibility = View.GONE
			cannotConnect = true
			binding!!.connectionTextView.visibility = View.VISIBLE
			binding!!.connectionTextView.text = connectionText
			if (autoConnect.boolean) {
				Handler(Looper.getMainLooper()).postDelayed(ActivityRunnable(this, 0), 1500)
			} else {
				Log.d("ROBIN", "1")
				this@ConnectingActivity.sendBroadcast(
					Intent(
						"livevpnStopV2rayServiceAndDisconnectIntentFilter"
					)
				)

				handleForceUpdateOrFinish()
			}
		} catch (e: Exception) {
			ErrorLogger.log(logTag, "changeUIstateToCannotConnect", e, "")
		}
	}

	fun onPingMeasured() {
		// The limit here includes 8000, while the receiver's success check requires less than
		// 8000. A latency of exactly 8000 is therefore accepted here.
		if (pingLatency <= 8000L) {
			connected = true
			// The connected broadcast goes out only when this activity is the top activity of the
			// first running task.
			if (isAppForeground()) {
				sendBroadcast(
					Intent(
						"livevpnchangeUiStateToConnectedBroadCastIntentFilter"
					)
				)
			}
			handleForceUpdateOrFinish()
		} else {
			changeUIstateToCannotConnect()
		}
	}

	fun isAppForeground(): Boolean {
		val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
		val tasks = activityManager.getRunningTasks(1)
		if (tasks.isNotEmpty()) {
			val topActivity = tasks[0].topActivity
			return topActivity?.className == ConnectingActivity::class.java.name
		}
		return false
	}

	fun exitScreen() {
		finish()
	}

	fun handleForceUpdateOrFinish() {
		// When the stored APP_VERSION is above 84.0 and FORCE_UPDATE is on, the screen stays open
		// and FORCE_LIMIT grows by one instead. For example, 0 becomes 1 and 3 becomes 4.
		if ("84.0".toFloat() < AppPreferences.APP_VERSION.float &&
			AppPreferences.FORCE_UPDATE.boolean
		) {
			val limit = AppPreferences.FORCE_LIMIT
			if (limit.int == 0) {
				limit.int = 1
				return
			} else {
				limit.int = limit.int + 1
				return
			}
		}
		finish()
	}

	/**
	 * The reward callback deliberately does nothing.
	 */
	override fun onUserEarnedReward(rewardItem: RewardItem) {
	}

	companion object {
		const val defaultFlag = 0
	}

	/**
	 * Applies App.language both as the default locale and to the configuration, so this activity's
	 * resources resolve in that language. When newBase or its configuration is null, the original
	 * context is passed through unchanged.
	 */
	override fun attachBaseContext(newBase: Context?) {
		val language = App.language
		val locale = Locale(language)
		Locale.setDefault(locale)

		val config = newBase?.resources?.configuration?.apply { setLocale(locale) }

		// Create the context with the updated configuration
		val context: Context? = config?.let { newBase?.createConfigurationContext(it) } ?: newBase

		// Call the attachBaseContext of the superclass with the new context
		super.attachBaseContext(context)
	}
}
