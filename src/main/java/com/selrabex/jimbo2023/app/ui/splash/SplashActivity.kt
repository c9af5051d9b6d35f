/*
 * Runs the app's startup screen. It applies the saved language, hides the system bars, shows
 * progress percentages and moves through a chain of steps (CheckConnectionTask, LaunchMainTask,
 * FetchDataTask, SplashStep, DelayedRunnable) that call back into the public methods here. A local
 * broadcast with action "perform_action" reaches SplashReceiver, which starts the consent and
 * connection checks. Preference flags (CONNECTION_STATUS, SMART_ACTIVE, smartAdsScenario) carry
 * state between these steps and the VPN service. The launched and isWaiting fields keep the flow
 * from starting twice and control when a paused screen finishes itself.
 */
package com.selrabex.jimbo2023.app.ui.splash

import androidx.appcompat.app.AppCompatActivity
import viewbinding.ActivitySplashBinding
import dialogbinding.DialogVpnPermissionBinding
import splashsteps.CheckConnectionTask
import splashsteps.ConsentCallback
import splashsteps.DelayedRunnable
import splashsteps.DialogClickListener
import splash.FetchDataTask
import splashsteps.LaunchMainTask
import splashsteps.LoadSmartServerTask
import splashsteps.SplashStep

import logging.ErrorLogger

import android.app.ActivityManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.util.Log
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService

import storage.AppDataStore
import com.google.gson.Gson
import prefs.AppPreferences

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.Locale

/**
 * A Hilt entry point, so the viewModels delegate below can obtain the injected SplashViewModel.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SplashActivity : Hilt_SplashActivity() {

    companion object{
        const val DEFAULT_VALUE: Int = 0
    }
    /**
     * Created in onCreate, registered in onStart and unregistered in onDestroy; the !! uses rely
     * on onCreate having run first.
     */
    var receiver: SplashReceiver? = null
    /**
     * Null before inflation in onCreate and again after onDestroy, so any binding!! access must
     * happen between the two.
     */
    var binding: ActivitySplashBinding? = null
    /**
     * Set by SplashReceiver so that an "admob-init" broadcast starts the consent and connection
     * checks at most once.
     */
    var launched: Boolean = false
    var permissionLauncher: ActivityResultLauncher<String>? = null
    lateinit var consentInformation: ConsentInformation
    var consentForm: ConsentForm? = null
    /**
     * Read by showFinalProgress. -1 is set when checkGDPR throws and takes the error path, 1 runs
     * DelayedRunnable(this, 9) at once, and any other value waits five seconds before
     * SplashStep(this, 1).
     */
    var consentStatus: Int = 0
    /**
     * The JVM name keeps this getter apart from the public getViewModel() method that other
     * classes use to reach the same instance.
     */
    @get:JvmName("viewModelDelegate")
    private val viewModel by viewModels<SplashViewModel>()
    val TAG = "SplashActivity"
    /**
     * Stays true until loadSmartServer clears it. After that, onPause finishes the screen, and
     * SplashReceiver ignores "admob-init" while SMART_ACTIVE is on.
     */
    var isWaiting: Boolean = true
    /**
     * Applies App.languageCode before any resources are read, so strings such as no_connection
     * load in the chosen language. It sets the default locale, writes it into the incoming
     * context's configuration and wraps that context. A null context is passed on unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        val langCode = App.languageCode
        val locale = Locale(langCode)
        Locale.setDefault(locale)
        var newBase = newBase
        val configuration = newBase?.resources?.configuration
        configuration?.setLocale(locale)
        if (configuration != null) {
            // createConfigurationContext returns a new context that carries the locale; the elvis
            // keeps the original context if the call yields null.
            newBase = newBase!!.createConfigurationContext(configuration) ?: newBase
        }
        super.attachBaseContext(newBase)
    }

    /**
     * Records whether the VPN service is already running, registers the receiver and permission
     * launcher, handles the "limited" extra and then builds the UI. registerForActivityResult has
     * to be called before the activity reaches STARTED, which is why it runs here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scans the running services for V2RayVpnService by class name (case-insensitive),
        // counting only those in this app's package.
        fun hasService(): Boolean {
            val manager =
                getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (V2RayVpnService::class.java.name.equals(service.service.className, ignoreCase = true)) {
                    if (service.service.packageName == this.packageName) return true
                }
            }
            return false
        }

        // Becomes true when no VPN service runs. SplashReceiver then goes straight to the checks;
        // when false, it either stops the service first or opens MainActivity.
        AppPreferences.CONNECTION_STATUS.setBoolean(!hasService())
        receiver = SplashReceiver(this)
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ConsentCallback(this),
        )

        val bundle = intent.extras
        // The extra must be the string "true". The code then sends command 4 to the VPN service
        // and sets CONNECTION_STATUS to true, so the receiver takes the direct path even if the
        // service was running.
        if (bundle?.getString("limited") == "true") {
            AppUtils.sendToVpnService(this, 4)
            AppPreferences.CONNECTION_STATUS.setBoolean(true)
        }

        try {
            binding = ActivitySplashBinding.inflate(layoutInflater)
            // Resetting this flag makes postDelayedCheck start with the 200 ms delay rather than
            // 3500 ms.
            AppPreferences.smartAdsScenario.setBoolean(false)

            // API 30 and above hide both bars through the insets controller. Older versions use
            // the deprecated full-screen flags, and requestWindowFeature there must come before
            // setContentView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.decorView.windowInsetsController?.hide(
                    WindowInsets.Type.statusBars()
                            or WindowInsets.Type.navigationBars()
                )
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    @Suppress("DEPRECATION")
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    @Suppress("DEPRECATION")
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    )
                }
            }

            // Keeps the display on for as long as the splash window is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setContentView(binding!!.root)

            // Android 8.0 (API 26) gets no fixed orientation
            val isAndroid8 = Build.VERSION.SDK_INT == Build.VERSION_CODES.O
            // API 26 gives UNSPECIFIED; every other level, for example API 33, locks the screen to
            // portrait.
            val orientation = if (isAndroid8) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // A failure to set the orientation is logged here and does not abort the rest of the
            // UI setup.
            try {
                requestedOrientation = orientation
            } catch (e: Exception) {
                ErrorLogger.log(TAG, "OnCreate", e, "requestedOrientation")
            }
            binding!!.versionText.text =
                "${resources.getString(R.string.app_version)} 84.0"
            binding!!.logoImage.setImageResource(R.drawable.logo)
            // Progress starts at 2%. Later steps set 7%, 10% and finally 100%.
            binding!!.progressText.text = "2%"
        } catch (e: Exception) {
            ErrorLogger.log(TAG, "onCreate", e, "")
        }
    }

    /**
     * Clears the binding, then removes every callback and message from the shared handler,
     * including the DelayedRunnables from postDelayedCheck. Runnables posted through new Handler
     * instances in other methods belong to those handlers and are not touched.
     */
    override fun onDestroy() {
        binding = null

        // Clean up any pending messages to avoid leaks
        handler.apply {
            for(runnable in pendingRunnables){
                removeCallbacks(runnable)
            }
            removeCallbacksAndMessages(null)
        }
        super.onDestroy()
        // Unregistering happens after super.onDestroy and relies on the receiver created in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
    }

    /**
     * Once loadSmartServer has cleared isWaiting, leaving the screen turns SMART_ACTIVE off,
     * restores isWaiting and finishes the activity.
     */
    override fun onPause() {
        super.onPause()

        if (!isWaiting) {
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            isWaiting = true
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // A start after a stop finds the receiver registered already; it is registered once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver!!)
        // Only intents with action "perform_action" reach the receiver, which then dispatches on
        // their "action" extra.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver!!, IntentFilter("perform_action"))
    }

    /**
    - check GDPR consent
     */
    fun checkGDPR() {
        // Requests a consent update with default parameters and hands ConsentCallback both the
        // success and the failure listener. Only a synchronous exception sets consentStatus to -1
        // here.
        try {
            val params = ConsentRequestParameters.Builder().build()
            consentInformation = UserMessagingPlatform.getConsentInformation(this)

            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                ConsentCallback(this),
                ConsentCallback(this),
            )
        } catch (e: Exception) {
            consentStatus = -1
            ErrorLogger.log(TAG, "checkGDPR", e, "")
        }
    }

    /**
    Checks for a cellular, wifi or vpn network and starts the connection check,
    otherwise shows a no-connection message.
     */
    fun checkConnectionAndLaunch() {
        // Returns Unit, so "return noInternetConn()" below shows the toast and leaves the method
        // in one step.
        fun noInternetConn() {
            Toast.makeText(
                this,
                getString(R.string.no_connection),
                Toast.LENGTH_LONG
            ).show()
        }
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network =
                connectivityManager.activeNetwork ?: return noInternetConn()
            val capabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return noInternetConn()
            // Only Wi-Fi, cellular or VPN transports count. An Ethernet-only network, for example,
            // gives false and shows the toast.
            val networkConnected = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                else -> false
            }
            if (networkConnected) {
                // The task runs in lifecycleScope, so it is cancelled when the activity is
                // destroyed.
                lifecycleScope.launch(block = CheckConnectionTask(this@SplashActivity))
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.no_connection),
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            // Any exception in the lookup shows the same no-connection toast.
            Toast.makeText(
                this,
                getString(R.string.no_connection),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * A main-looper handler shared with onDestroy. pendingRunnables records what postDelayedCheck
     * posts so that onDestroy can remove those runnables explicitly.
     */
    val handler = Handler(Looper.getMainLooper())
    val pendingRunnables = ArrayList<Runnable>()

    fun postDelayedCheck() {
        // With smartAdsScenario true the check waits 3500 ms, otherwise 200 ms.
        val delay = if (AppPreferences.smartAdsScenario.getBoolean()) 3500L else 200L
        try {
            DelayedRunnable(this, 0).let {
                pendingRunnables.add(it)
                handler.postDelayed(it, delay)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
    Enables the smart ads scenario, turns SMART_ACTIVE off
    and posts the next splash step.
     */
    fun resetSmartAds() {
        // The flag set here makes the next postDelayedCheck use the 3500 ms delay.
        AppPreferences.smartAdsScenario.setBoolean(true)
        AppPreferences.SMART_ACTIVE.apply {
            if (getBoolean()) setBoolean(false)
        }
        Handler(Looper.getMainLooper()).postDelayed(SplashStep(this, 2), 200)
    }

    fun getViewModel(): SplashViewModel {
        return viewModel
    }

    /**
    Turns smart mode off and continues according to the consent status.
     */
    fun showFinalProgress() {
        // If smart mode was on, it is turned off and command 4 goes to the VPN service.
        // smartAdsScenario is then cleared and the consent status picks the next step. For -1,
        // resetSmartAds sets smartAdsScenario back to true.
        if (AppPreferences.SMART_ACTIVE.getBoolean()) {
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            AppUtils.sendToVpnService(this, 4)
        }
        Log.d("SMDA", false.toString())
        AppPreferences.SMART_ACTIVE.getBoolean()
        AppPreferences.smartAdsScenario.setBoolean(false)

        when (consentStatus) {
            //There was an error getting consent info
            -1 -> {
                binding!!.progressText.text = "100%"
                resetSmartAds()
            }
            1 -> {
                binding!!.progressText.text = "100%"
                // runOnUiThread runs the step immediately when called from the main thread.
                runOnUiThread(DelayedRunnable(this, 9))
            }
            else -> Handler(Looper.getMainLooper()).postDelayed(
                SplashStep(this, 1), 5000,
            )
        }
    }

    /**
     * Chooses a preferred app package by URL prefix. If that app is missing,
     * ActivityNotFoundException clears the package and retries, so any app that can handle the URL
     * may open it. The first prefix is tested before the generic "http" prefix, which it also
     * matches.
     */
    fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets the viewer start as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (url.startsWith("https://instagram.com")) {
                intent.setPackage("com.instagram.android")
            } else if (url.startsWith("http") || url.startsWith("googlechrome")) {
                intent.setPackage("com.android.chrome")
            } else if (url.startsWith("market")) {
                intent.setPackage("com.android.vending")
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                try {
                    intent.setPackage(null)
                    startActivity(intent)
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
    }

    /**
     * Builds a dialog that cannot be cancelled by back or an outside touch, so only its two
     * buttons close it. The content width is 90% of the screen: a 1080 px wide display gives 972
     * px.
     */
    fun showPermissionDialog() {
        try {
            val dialog = Dialog(this)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val viewLayoutBinding = DialogVpnPermissionBinding.inflate(dialog.layoutInflater)
            val contentLayout = viewLayoutBinding.contentLayout

            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            viewLayoutBinding.cancelButton.setOnClickListener(DialogClickListener(dialog, this, 1))
            viewLayoutBinding.confirmButton.setOnClickListener(DialogClickListener(this, dialog))

            val newWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(viewLayoutBinding.root)

            val layoutParams = contentLayout.layoutParams
            layoutParams.width = newWidth
            contentLayout.layoutParams = layoutParams

            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.log(TAG, "showPermissionDialog", e, "")
        }
    }

    /**
     * Shows 7% and runs the same transport check as checkConnectionAndLaunch. Here a null
     * capabilities object throws at !!, which the inner catch turns into false. The early return
     * means the toast appears only when no usable network is found.
     */
    fun launchMainActivity() {
        binding!!.progressText.text = "7%"
        try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork
            if (network != null) {
                val networkConnected = try {
                    val capabilities =
                        connectivityManager.getNetworkCapabilities(network)!!
                    when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                        else -> false
                    }
                } catch (e: Exception) {
                    false
                }
                if (networkConnected) {
                    lifecycleScope.launch(block = LaunchMainTask(this@SplashActivity))
                    return
                }
            }
            Toast.makeText(
                this,
                getString(R.string.no_connection),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            ErrorLogger.log(TAG, "launchMainActivity", e, "")
        }
    }

    /**
    Shows 10% progress and starts loading in the lifecycle scope.
     */
    fun fetchData() {
        binding!!.progressText.text = "10%"
        // lifecycleScope runs the task on the main dispatcher unless the task switches itself.
        lifecycleScope.launch(block = FetchDataTask(this@SplashActivity))
    }

    /**
     * With no saved servers, smart mode is turned off and the flow goes to resetSmartAds.
     * Otherwise V2Ray starts, command 9991 is sent and SplashStep(this, 0) is posted after
     * DELAY_SMART milliseconds. A value of 3000, for example, waits three seconds. Any exception
     * turns smart mode off and goes to showFinalProgress.
     */
    fun startV2Ray() {
        try {
            if (AppDataStore.getServerList().isEmpty()) {
                AppPreferences.SMART_ACTIVE.setBoolean(false)
                resetSmartAds()
                return
            }

            V2RayServiceManager.startV2Ray(this, true)

            AppPreferences.smartAdsScenario.setBoolean(false)
            AppUtils.sendToVpnService(this, 9991)
            val delaySmart = AppPreferences.DELAY_SMART.getInt()
            Log.d(
                "DELAY_SMART",
                "delaySmart= $delaySmart \nAppPreferences.delaySmart= ${AppPreferences.DELAY_SMART.getInt()}",
            )

            // Skips posting the next step when the activity is already finishing.
            if (!isFinishing) {
                Handler(Looper.getMainLooper()).postDelayed(
                    SplashStep(this, 0),
                    delaySmart.toLong(),
                )
            }
        } catch (e: Exception) {
            AppPreferences.SMART_ACTIVE.setBoolean(false)
            showFinalProgress()
            ErrorLogger.log(TAG, "startV2Ray", e, "")
        }
    }

    /**
     * A null SMART_SERVER opens SecondSplashActivity and finishes. A full JSON config is saved as
     * a custom profile at the front of the view model's lists. Text that does not start with "{"
     * goes to LoadSmartServerTask on the IO dispatcher. Every non-null case turns smart mode on,
     * clears isWaiting and posts SplashStep(this, 4) after 1000 ms.
     */
    fun loadSmartServer(){
        val smartServerJson = AppPreferences.SMART_SERVER
        Log.d("SMART_SERVER", "AppPreferences.smartServer = ${smartServerJson.getString()}")

        val jsonString = smartServerJson.getString()
        if (jsonString != null) {
                if (jsonString.startsWith("{")) {
                    val viewModel = getViewModel()
                    // These are plain substring tests. JSON starting with "{" that lacks any one
                    // of the three words saves nothing, but the three steps after this block still
                    // run.
                    if (jsonString.run { contains("inbounds") && contains("outbounds") && contains("routing") }) {
                        try {
                            val profileItem = ProfileItem.create(EConfigType.CUSTOM)
                            val config = Gson().fromJson(jsonString, V2rayConfig::class.java)
                            val outboundProxy = config.getProxyOutbound()
                            // Without remarks in the config, the current time in milliseconds, as
                            // text, names the profile.
                            val remarks: String = config.getRemarks() ?: System.currentTimeMillis().toString()

                            profileItem.setRemarks(remarks)
                            profileItem.setServer(outboundProxy?.getServerAddress())
                            // With no proxy outbound, the server is null and the string template
                            // turns the port into the text "null".
                            profileItem.setServerPort("${outboundProxy?.getServerPort()}")
                            profileItem.setSubscriptionId(viewModel.subscriptionId)
                            // The returned key stores the raw JSON and is prepended to both lists,
                            // so the new server comes first.
                            val key = AppDataStore.saveServer(
                                profileItem,
                            )
                            AppDataStore.saveServerConfig(key, jsonString)
                            viewModel.servers.add(0, key)
                            viewModel.serversCache.add(0, ServersCache(key, profileItem))
                        } catch (e: Exception) {
                            // A parse or save failure is only printed; the flow still continues
                            // below.
                            e.printStackTrace()
                        }
                    }
                } else {
                    lifecycleScope.launch(Dispatchers.IO, block = LoadSmartServerTask(jsonString, this@SplashActivity))
                }
                AppPreferences.SMART_ACTIVE.setBoolean(true)
                isWaiting = false
                Handler(Looper.getMainLooper()).postDelayed(SplashStep(this, 4), 1000,)
        } else {
            startActivity(Intent(this, SecondSplashActivity::class.java))
            finish()
        }
    }
}
