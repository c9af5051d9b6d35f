/*
 * Runs the disconnect screen. onCreate wires both buttons to DisconnectClickListener with kinds 0
 * and 1, starts the optional native banner load, and posts DisconnectAdRunnable kind 0 to the main
 * looper. startVpnConnect posts kind 1 once the disconnect ad has answered, and proceed switches
 * the view to its finished state. onDestroy releases the binding and the ad fields, so posted work
 * that arrives late must allow for a null binding. attachBaseContext applies App.language, so the
 * screen's strings follow the app language, not the device one.
 */
package com.selrabex.jimbo2023.app.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ads.CallbackDispatcher
import app.ads.DisconnectAdRunnable
import app.ads.DisconnectClickListener
import app.ads.NativeBannerAdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import dagger.hilt.android.AndroidEntryPoint
import disconnecting.ActivityDisconnectingBinding
import logging.ErrorLogger
import prefs.AppPreferences
import java.util.Locale

/**
 * Shown while a disconnect runs without ads loaded through the VPN: stops the service
 * (DisconnectAdRunnable 0), shows a native banner, loads the rewarded or plain disconnect
 * interstitial and, once it answered, lets the user leave through the ad.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class DisConnectingActivity : Hilt_DisConnectingActivity(), OnUserEarnedRewardListener {
    val logTag = "DisConnectingActivity"

    /**
     * Null before onCreate and after onDestroy; proceed returns early in that case, which covers
     * work posted before the screen was destroyed.
     */
    var binding: ActivityDisconnectingBinding? = null
    var nativeAd: NativeAd? = null
    var interstitialAd: InterstitialAd? = null
    var rewardedInterstitialAd: RewardedInterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDisconnectingBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        // The same listener class serves both buttons; kind 0 and kind 1 select its behaviour.
        binding!!.disconnectButton.setOnClickListener(DisconnectClickListener(this, 0))
        binding!!.closeButton.setOnClickListener(DisconnectClickListener(this, 1))
        loadNativeBanner()
        // Posted rather than called directly, so DisconnectAdRunnable kind 0 runs on the main
        // thread after onCreate has returned.
        Handler(Looper.getMainLooper()).post(DisconnectAdRunnable(this, 0))
    }

    private fun loadNativeBanner() {
        val adUnit = AppPreferences.BANNER_NATIVE_AD_UNIT_1.string
        // The banner is optional: if it is switched off or has no ad unit, the screen goes on
        // without a native ad and without an error.
        if (!AppPreferences.BANNER_NATIVE_ACTIVE_1.boolean || adUnit == null) return
        try {
            AdLoader.Builder(this, adUnit)
                .forNativeAd(CallbackDispatcher(this, 0))
                .withAdListener(NativeBannerAdListener())
                .build()
                .loadAd(AdManagerAdRequest.Builder().build())
        } catch (e: Exception) {
            // A failure while building or requesting is logged and swallowed, so the disconnect
            // flow continues with no banner.
            ErrorLogger.logError(logTag, "loadNativeBanner", e, "")
        }
    }

    /** The disconnect ad answered (loaded or failed): go on once the main looper is free. */
    fun startVpnConnect() {
        // Skipped while finishing, so the follow-up step never runs over a closing screen; the
        // post defers it until the current callback returns.
        if (!isFinishing) Handler(Looper.getMainLooper()).post(DisconnectAdRunnable(this, 1))
    }

    /** The service is stopped: show the disconnected state and the button that leaves (through the ad). */
    fun proceed() {
        // Returns once the binding is gone, as after onDestroy, so a late call does not touch
        // released views.
        val binding = binding ?: return
        binding.progressBar.visibility = View.GONE
        binding.messageText.text = getString(R.string.disconnecting_done)
        binding.disconnectButton.visibility = View.VISIBLE
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        Log.d(logTag, "reward earned: ${rewardItem.amount} ${rewardItem.type}")
    }

    override fun onDestroy() {
        // The native ad is destroyed explicitly; the two interstitials are only dereferenced.
        nativeAd?.destroy()
        nativeAd = null
        interstitialAd = null
        rewardedInterstitialAd = null
        binding = null
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Builds a context whose configuration uses App.language, so resources resolve in that
        // language; Locale.setDefault also changes the process-wide default locale.
        val locale = Locale(App.language)
        Locale.setDefault(locale)
        val config = newBase?.resources?.configuration?.apply { setLocale(locale) }
        super.attachBaseContext(config?.let { newBase.createConfigurationContext(it) } ?: newBase)
    }
}
