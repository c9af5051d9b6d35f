package com.selrabex.jimbo2023.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.MobileAds
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import core.AppContext
import dagger.hilt.android.HiltAndroidApp
import prefs.AppPreferences
import java.util.Locale
import java.util.UUID

/**
 * The application: sets up the app context, the language, the ads SDK and the app-open ad manager.
 * When the ads SDK is ready it sends the local broadcast "perform_action" / "admob-init" that the
 * splash waits for; each splash created after that gets it as well. An action sent while no screen is
 * started waits for the next screen to start.
 */
@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    val tag = "App"
    var appOpenManager: AppOpenManager? = null
    private var startedActivities = 0
    private val pendingActions = ArrayList<String>()
    private var adsReady = false

    override fun onCreate() {
        instance = this
        AppContext.init(this)
        super.onCreate()
        val deviceLanguage = Locale.getDefault().language
        language = if (deviceLanguage == "fa") "fa" else "en"
        languageCode = language
        if (AppPreferences.UNIQUE_DEVICE_ID.getString() == null) {
            AppPreferences.UNIQUE_DEVICE_ID.setString(UUID.randomUUID().toString())
        }
        registerActivityLifecycleCallbacks(ScreenTracker())
        val manager = AppOpenManager(this)
        appOpenManager = manager
        MobileAds.initialize(this) {
            adsReady = true
            sendAction("admob-init")
            manager.fetchAd()
        }
    }

    /** Sends the local broadcast "perform_action" with [action] as its "action" extra. */
    fun sendAction(action: String) {
        if (startedActivities == 0) {
            pendingActions.add(action)
            return
        }
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("perform_action").putExtra("action", action))
    }

    /** Counts started screens; on a start, the waiting actions go out once its onStart has run. */
    private inner class ScreenTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            if (pendingActions.isEmpty()) return
            val actions = ArrayList(pendingActions)
            pendingActions.clear()
            Handler(Looper.getMainLooper()).post { actions.forEach { sendAction(it) } }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (adsReady && activity is SplashActivity && "admob-init" !in pendingActions) pendingActions.add("admob-init")
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        @JvmStatic
        lateinit var instance: App

        /** The language of the screens ("en" or "fa"), applied in each activity's attachBaseContext. */
        @JvmStatic
        var language: String = "en"

        @JvmStatic
        var languageCode: String = "en"
    }
}
