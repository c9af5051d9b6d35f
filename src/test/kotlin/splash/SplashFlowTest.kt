/*
 * Drives the launch flow of the splash, second splash and privacy screens under Robolectric
 * against a local test backend. setUp gives every test a fresh backend, the notification
 * permission, a Wi-Fi network and an empty ad cache. Single tests then change preferences, the
 * network or the served config before building an activity. Much of the flow runs on other threads
 * and in posted main-looper tasks, so tests poll with waitUntil and then read the next started
 * intent through nextActivity or opened.
 */
package splash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import backend.BackendServer
import backend.startTestBackend
import com.google.gson.JsonParser
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.privacy.PrivacyActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import events.AdCache
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import prefs.AppPreferences
import storage.AppDataStore

@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // Each test gets its own backend, and serveSmartServer replaces it, which is why server is
        // a lateinit var rather than a val.
        server = startTestBackend()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // Cleared so that each test starts with no cached smart ad; one test asserts that the
        // second splash fills it.
        AdCache.smartAd = null
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Called with no arguments, the capabilities carry no transport at all; the no-network tests
     * use this case.
     */
    private fun network(vararg transports: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        // Attaches the capabilities to the currently active network, so the app's
        // ConnectivityManager queries see them.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Serves config.json with the app block's smartServer replaced. */
    private fun serveSmartServer(smartServer: String) {
        // The old backend is stopped first. A new one is then started with a hook that receives
        // its data directory and rewrites config.json before it is served.
        server.stop()
        server = startTestBackend { dir ->
            val config = JsonParser.parseString(File(dir, "config.json").readText()).asJsonObject
            // Sets data.app.smartServer to the given string, overwriting any value there, and
            // keeps the rest of the config as read.
            config.getAsJsonObject("data").getAsJsonObject("app").addProperty("smartServer", smartServer)
            File(dir, "config.json").writeText(config.toString())
        }
    }

    /** Runs the main looper and its clock until [condition] holds (at most 15 s). */
    private fun waitUntil(condition: () -> Boolean) {
        // The deadline is wall-clock time, while idleFor advances the looper's virtual clock. Each
        // pass moves 100 ms of looper time and sleeps 10 ms so other threads can post their
        // results. After 15 real seconds, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private val MAIN = MainActivity::class.java.name

    /**
     * peekNextStartedActivity leaves the intent in place, so polling with it and reading it again
     * in opened both see the same intent.
     */
    private fun nextActivity(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()

    /**
     * Fails with a NullPointerException if no activity was started or if the intent has no
     * explicit component.
     */
    private fun opened(activity: Activity) = nextActivity(activity)!!.component!!.className

    @Test
    fun splashGoesFrom2To100PercentWithTheBackendConfigAndOpensTheMainScreen() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).create()
        val splash = controller.get()
        // The list starts with the text set during create, and the listener, attached before
        // start, adds every later change.
        val progress = mutableListOf(splash.binding!!.progressText.text.toString())
        splash.binding!!.progressText.doAfterTextChanged { progress.add(it.toString()) }
        controller.start().resume() // App's "admob-init" reaches the splash once it has started

        waitUntil { nextActivity(splash) != null }
        // Comparing the exact list means no step between 2% and 100% was skipped or repeated.
        assertEquals(listOf("2%", "7%", "10%", "100%"), progress)
        assertEquals(MAIN, opened(splash))
        assertTrue(splash.isFinishing)
        assertEquals("https://t.me/local_support", AppPreferences.TELEGRAM_ADDRESS.getString())
        // single() also requires the backend to have recorded exactly one request.
        assertEquals("/api/v1/devices/unique", server.records.single().path)
        assertFalse(AppPreferences.SMART_ACTIVE.getBoolean())
    }

    @Test
    fun aSecondSplashInTheSameProcessAlsoReachesTheMainScreen() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitUntil { nextActivity(first.get()) != null }
        // Consumes the intent the first splash started, so it cannot be read again in place of the
        // second splash's.
        shadowOf(first.get()).nextStartedActivity // the main screen it opened
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { nextActivity(second) != null }
        assertEquals(MAIN, opened(second))
    }

    @Test
    fun withoutANetworkTheSplashShowsTheNoConnectionToastAndStays() {
        network()
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast())
        assertEquals("2%", splash.binding!!.progressText.text.toString())
        assertNull(nextActivity(splash))

        controller.pause().stop().restart().start().resume() // the user leaves and comes back
        // The action is sent by hand after CONNECTION_STATUS is set false, and it must open the
        // main screen even though the network still has no transport.
        AppPreferences.CONNECTION_STATUS.setBoolean(false)
        (app as App).sendAction("admob-init")
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity consumes the intent, so the following check can tell whether a
        // second start was queued.
        assertEquals(MAIN, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNull(nextActivity(splash)) // handled once
    }

    @Test
    fun aSmartServerIsSavedAfterTheVpnPermissionItsVpnStartedAndTheSecondSplashFollows() {
        val json = """{"remarks":"Smart","inbounds":[{"port":10808,"protocol":"socks"}],""" +
            """"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":10810}]}}],""" +
            """"routing":{"rules":[]}}"""
        serveSmartServer(json)
        AppPreferences.IS_IRANIAN_USER.setBoolean(true)
        AppPreferences.APP_LAUNCH_COUNT.setInt(5)
        AppPreferences.IS_FIRST_TIME_LAUNCH.setBoolean(false) // a later launch
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // no VPN permission yet: the dialog comes first, its confirm asks Android for it
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // btn_confirm is looked up in the dialog's own window, not in the activity's.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        val ask = shadowOf(splash).nextStartedActivityForResult
        // The activity launched for a result must carry the same action as the system's VPN
        // consent intent from VpnService.prepare.
        assertEquals(VpnService.prepare(app)!!.action, ask.intent.action)
        // Delivers RESULT_OK through the activity's result callback, as the system would after the
        // user accepts.
        shadowOf(splash).receiveResult(ask.intent, Activity.RESULT_OK, null)
        shadowOf(splash).nextStartedActivity // the same launch, as a plain start

        waitUntil { nextActivity(splash) != null }
        // single() fails unless exactly one server was saved.
        val guid = AppDataStore.getServerList().single()
        assertEquals(json, AppDataStore.getServerConfig(guid))
        assertEquals("Smart", AppDataStore.getServer(guid)!!.remarks)
        // nextStartedService reads what startService recorded; Robolectric does not run the
        // service itself.
        val service = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, service.component!!.className)
        assertEquals(SecondSplashActivity::class.java.name, opened(splash))
        assertTrue(AppPreferences.SMART_ACTIVE.getBoolean())
    }

    @Test
    fun aSmartServerGivenByAddressIsFetchedSavedAndStarted() {
        ShadowVpnService.setPrepareResult(null) // VPN permission already given
        AppPreferences.IS_IRANIAN_USER.setBoolean(true)
        AppPreferences.APP_LAUNCH_COUNT.setInt(5)
        AppPreferences.IS_FIRST_TIME_LAUNCH.setBoolean(false) // a later launch
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // isWaiting is polled first. The loop below has its own 10 s deadline and does not fail on
        // timeout; the single() two steps later does.
        waitUntil { !splash.isWaiting }
        val end = System.currentTimeMillis() + 10_000 // the address is fetched on the IO dispatcher
        while (AppDataStore.getServerList().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        waitUntil { nextActivity(splash) != null }
        val guid = AppDataStore.getServerList().single()
        assertEquals(listOf(guid), splash.getViewModel().servers)
        assertEquals("127.0.0.1", AppDataStore.getServer(guid)!!.server)
        // The started VPN service must be given the saved server's guid in its extra.
        assertEquals(guid, shadowOf(app).nextStartedService.getStringExtra(V2RayVpnService.EXTRA_GUID))
        assertEquals(SecondSplashActivity::class.java.name, opened(splash))
    }

    @Test
    fun theVpnPermissionDialogsCancelDropsTheSmartServerAndTheSplashEnds() {
        // Only create is called, and the dialog is opened directly instead of waiting for the flow
        // to reach it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        splash.consentStatus = 1
        AppPreferences.SMART_ACTIVE.setBoolean(true)
        splash.showPermissionDialog()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(AppPreferences.SMART_ACTIVE.getBoolean())
        assertEquals("100%", splash.binding!!.progressText.text.toString())
        waitUntil { nextActivity(splash) != null }
        assertEquals(MAIN, opened(splash))
    }

    @Test
    fun aLoadedAppOpenAdIsShownOnTheSplashThenTheMainScreenOpens() {
        network() // the splash chain stays at 2%, only the ad acts
        AppPreferences.SHOW_ADMOB_ADS.setBoolean(true)
        AppPreferences.APP_OPEN_AD_UNIT.setString("ca-app-pub-0000000000000000/1000000001")
        AppPreferences.APP_OPEN_ACTIVE.setBoolean(true)
        AppPreferences.IS_FIRST_TIME_LAUNCH.setBoolean(false) // no app-open ad on the first launch
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // appOpenManager is nullable on App, so the !! fails the test if it was not created.
        val manager = (app as App).appOpenManager!!
        manager.fetchAd() // loaded: App sends "open-app-loaded"

        waitUntil { nextActivity(splash) != null }
        val events = com.google.firebase.analytics.FirebaseAnalytics.getInstance(app).events.map { it.first }
        assertTrue("AppOpenAdShown84.0" in events)
        // After the ad has closed, the manager must no longer report that it is showing.
        assertFalse(manager.isShowingAd)
        assertEquals(MAIN, opened(splash))
        assertTrue(splash.isFinishing)
        // the next app-open ad is already loaded again
        waitUntil { manager.appOpenAd != null }
    }

    @Test
    fun theSecondSplashTypesAQuestionAndItsAnswerShowsTheSmartConnectAdAndMovesOn() {
        AppPreferences.IS_IRANIAN_USER.setBoolean(true)
        AppPreferences.APP_LAUNCH_COUNT.setInt(5)
        AppPreferences.INT_SMART_CON_ACTIVE.setBoolean(true)
        AppPreferences.INT_SMART_CON_INTERVAL.setInt(3)
        AppPreferences.INTERSTITIAL_SMART_CONNECT_AD_UNIT.setString("smart-connect")
        AppPreferences.LOAD_SMART_TOGETHER.setBoolean(true)
        AppPreferences.INT_SMART_DISCONNECT_ACTIVE.setBoolean(true)
        AppPreferences.INT_SMART_DISCONNECT_INTERVAL.setInt(3)
        AppPreferences.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.setString("smart-disconnect")
        val controller = Robolectric.buildActivity(SecondSplashActivity::class.java).create()
        val activity = controller.get()
        // The listener is attached between create and start, so it records every text the typing
        // produces.
        val texts = mutableListOf<String>()
        (activity.binding.tvQuestion as TextView).doAfterTextChanged { texts.add(it.toString()) }
        controller.start().resume()
        // Advances 20 s of virtual looper time in one call, which the test treats as enough for
        // the question and answer to be typed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))

        // single() requires exactly one of the three question texts to have appeared; none or more
        // than one fails the test.
        val pair = listOf(
            R.string.who_that_are to R.string.you_guess,
            R.string.who_are_these to R.string.its_guess_is_yours,
            R.string.who_are_we to R.string.its_us,
        ).map { (q, a) -> app.getString(q) to app.getString(a) }.single { it.first in texts }
        // the question is typed out, then its answer
        assertEquals(pair.second, texts.last())
        // The question's first appearance must come before the answer's last, so the answer
        // follows its question.
        assertTrue(texts.indexOf(pair.first) < texts.lastIndexOf(pair.second))
        assertNotNull(activity.smartConnectAd)
        assertNotNull(AdCache.smartAd) // the smart disconnect ad is kept for the main screen

        waitUntil { nextActivity(activity) != null }
        assertTrue(activity.adShown)
        assertEquals(MAIN, opened(activity))
        // The scheduled ad task must be cancelled once the screen has moved on.
        assertTrue(activity.adScheduleTask!!.isCancelled)
    }

    @Test
    fun withoutSmartAdsTheSecondSplashMovesOnAtOnce() {
        val activity = Robolectric.buildActivity(SecondSplashActivity::class.java).setup().get()
        // 250 ms of looper time is enough here, and the null task shows that no ad task was
        // scheduled without the smart ad settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(MAIN, opened(activity))
        assertNull(activity.adScheduleTask)
    }

    @Test
    fun thePrivacyLinkOpensThePolicyPage() {
        AppPreferences.POLICY_LINK.setString("http://localhost/policy")
        val activity = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        activity.findViewById<TextView>(2131361924)!!.performClick()
        val opened = nextActivity(activity)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://localhost/policy", opened.dataString)
    }
}
