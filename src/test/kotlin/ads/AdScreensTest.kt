/*
 * Robolectric tests that drive the connecting and disconnecting screens and check which ad path
 * each ad setting leads to, judged by recorded analytics events, sent broadcasts and view state.
 * setUp clears the events and fakes a Wi-Fi network with no connect delay before each test. The
 * connecting and disconnecting helpers write the ad preferences before building the activity,
 * because the screens read those preferences at startup. The main looper is advanced by hand with
 * idle, since the screens post their steps to it. Event names are matched exactly, suffix
 * included; event checks the detail prefix and returns the label.
 */
package ads

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads.DialogCancelListener
import app.ads.DisconnectDialogClickListener
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import prefs.AppPreferences
import java.time.Duration

/** Connecting screen, disconnecting screen, ad events in analytics, on the ad stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls FirebaseAnalytics.getInstance again; the tests read its events
     * list of name and parameter pairs.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(app)
    /**
     * These are broadcast actions checked through sent: stop must or must not appear depending on
     * the screen's path, and connected marks a reported connection.
     */
    private val stop = "livevpnStopV2rayServiceAndDisconnectIntentFilter"
    private val connected = "livevpnchangeUiStateToConnectedBroadCastIntentFilter"

    @Before
    fun setUp() {
        analytics.events.clear()
        // Gives the active network a Wi-Fi transport, so the screens see a working network.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Zero delay and both flags off, so every test starts from the same disconnected state
        // without waiting.
        AppPreferences.CONNECT_DELAY.setInt(0)
        AppPreferences.CLICK_TO_CON.setBoolean(false)
        AppPreferences.CONNECTION_STATUS.setBoolean(false)
    }

    /**
     * Runs the main looper's tasks that fall due within the given seconds; with 0, only tasks
     * already due run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * True if any broadcast sent so far had this action; nothing clears them within a test unless
     * the test does it, so earlier sends still count.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.any { it.action == action }
    /** Asserts [name] was logged with a detail starting with [detail]; returns its label. */
    private fun event(name: String, detail: String): String? {
        // Only the first event with that name is checked; a missing detail fails through the
        // non-null assertion.
        val params = analytics.events.firstOrNull { it.first == name }?.second ?: throw AssertionError("no event $name")
        assertTrue("$name: ${params.getString("detail")}", params.getString("detail")!!.startsWith(detail))
        return params.getString("label")
    }

    /** The view of [root]'s tree whose click listener is an listener. */
    private fun find(listener: Class<*>, root: View): View? = if (listener.isInstance(shadowOf(root).onClickListener)) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(listener, g.getChildAt(it)) } }

    /**
     * Writes the ad preferences, then runs create, start and resume through setup. A null unit
     * turns the interstitial off; an empty unit leaves it on with a blank id.
     */
    private fun connecting(byVpn: Boolean, unit: String?, ping: Boolean = false): ConnectingActivity {
        AppPreferences.LOAD_ADS_BY_VPN.setBoolean(byVpn)
        AppPreferences.CONNECTION_PING.setBoolean(ping)
        AppPreferences.INT_CON_ACTIVE.setBoolean(unit != null)
        AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.setString(unit)
        return Robolectric.buildActivity(ConnectingActivity::class.java).setup().get()
    }

    @Test
    fun connectingByVpnShowsInterstitialThenReportsConnectedAndLeaves() {
        val activity = connecting(true, "connect-unit")
        idle()
        // Every step of the interstitial's life must be logged with the Interstitial label and a
        // ByVPN detail; their order is not checked.
        for (name in listOf("IntConReqLoad84.0", "IntConAdLoaded84.0", "IntConAdShowedFullScreenContent84.0",
                "IntConAdImpression84.0", "IntConAdDismissedFullScreenContent84.0"))
            assertEquals(name, "Interstitial", event(name, "ByVPN"))
        assertTrue(activity.pingMeasured && activity.connected && activity.loadingShown)
        // The screen reports connected by broadcast and never sends the stop action.
        assertTrue(sent(connected))
        assertFalse(sent(stop))
        // One more second of looper time lets the screen finish after reporting.
        idle(1)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun connectingWithoutVpnConnectsAfterTheAd() {
        val activity = connecting(false, "connect-unit")
        idle()
        event("IntConAdDismissedFullScreenContent84.0", "WithOutVPN")
        // Without the VPN, the connect broadcast is sent once the ad is dismissed.
        assertTrue(sent("livevpnconnectV2rayBroadCastIntentFilter"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankConnectUnitFailsAndConnectsWithoutAd() {
        val activity = connecting(true, "")
        idle()
        // The empty unit makes the load fail with the error shown here; nothing is shown, and the
        // screen still connects and finishes.
        event("IntConAdFailedToLoad84.0", "ByVPN - Error: domain: com.google.android.gms.ads, code: 1")
        assertTrue(analytics.events.none { it.first == "IntConAdShowedFullScreenContent84.0" })
        assertTrue(activity.connected && activity.isFinishing)
    }

    @Test
    fun failedPingOffersTryAgainAndStops() {
        AppPreferences.AUTO_CONNECT.setBoolean(false)
        val activity = connecting(true, null, ping = true)
        // With retries already at 4, one ping result broadcast of "-1" is enough to reach the
        // give-up state checked below.
        activity.pingRetryCount = 4
        app.sendBroadcast(Intent("vpn.livevpn.vpnable.gem.action.activity").putExtra("key", 61).putExtra("content", "-1"))
        idle()
        val b = activity.binding ?: error("destroyed")
        // The action button reads Try again and the status reads no connection; cannotConnect is
        // set and stop is sent.
        assertEquals(activity.getString(R.string.try_again), b.actionButton.text.toString())
        assertEquals(activity.getString(R.string.not_connection), b.statusText.text.toString())
        assertTrue(activity.cannotConnect && sent(stop))
    }

    @Test
    fun shareAndExitDialogStops() {
        AppPreferences.GOOGLE_PLAY_LINK.setString("https://play.google.com/store/apps/details?id=vpn.livevpn.vpnable.gem")
        val activity = connecting(true, null, ping = true)
        // The secondary button opens a share chooser whose text ends with the store link set
        // above.
        activity.binding!!.secondaryButton.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=vpn.livevpn.vpnable.gem"))
        // pingMeasured is set to false before closing, and the close button is then expected to
        // show a dialog instead of leaving.
        activity.pingMeasured = false
        activity.binding!!.closeButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog button is found by its listener type rather than by id; clicking it must send
        // stop, finish the screen and dismiss the dialog.
        find(DialogCancelListener::class.java, dialog.window!!.decorView)!!.performClick()
        assertTrue(sent(stop) && activity.isFinishing && !dialog.isShowing)
    }

    /**
     * Each disconnect test starts only after three seconds of looper time, once stop has been sent
     * and the disconnect button is visible.
     */
    private fun disconnecting(rewarded: Boolean, plain: Boolean, native: String = "native-unit"): DisConnectingActivity {
        AppPreferences.REW_INT_DIS_ACTIVE.setBoolean(rewarded)
        AppPreferences.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.setString("rewarded-unit")
        AppPreferences.INT_DIS_ACTIVE.setBoolean(plain)
        AppPreferences.INTERSTITIAL_DISCONNECT_AD_UNIT.setString("disconnect-unit")
        AppPreferences.BANNER_NATIVE_ACTIVE_1.setBoolean(true)
        AppPreferences.BANNER_NATIVE_AD_UNIT_1.setString(native)
        val activity = Robolectric.buildActivity(DisConnectingActivity::class.java).setup().get()
        idle(3)
        assertTrue(sent(stop))
        assertEquals(View.VISIBLE, activity.binding!!.disconnectButton.visibility)
        return activity
    }

    @Test
    fun disconnectingShowsNativeAdAndRewardedInterstitial() {
        val activity = disconnecting(rewarded = true, plain = true)
        val container = activity.binding!!.container
        assertEquals(View.VISIBLE, container.visibility)
        // The native ad is placed as the container's first child, showing the loaded ad's headline
        // and body.
        val adView = container.getChildAt(0) as NativeAdView
        assertEquals(activity.nativeAd!!.headline, (adView.headlineView as TextView).text.toString())
        assertEquals(activity.nativeAd!!.body, (adView.bodyView as TextView).text.toString())
        assertEquals("NativeBanner", event("NatDisDialogAdLoaded84.0", ""))
        activity.binding!!.disconnectButton.performClick()
        idle()
        for (name in listOf("RewIntDisReqload84.0", "RewIntDisAdLoaded84.0", "RewIntDisAdShowedFullScreenContent84.0",
                "RewIntDisAdImpression84.0", "RewIntDisAdDismissedFullScreenContent84.0"))
            // With both interstitial kinds on, the rewarded one is the one logged, with a
            // WithoutVPN detail.
            assertEquals(name, "RewardedInterstitialDisconnect", event(name, "WithoutVPN"))
        // The ad reference is dropped once the ad is dismissed.
        assertTrue(activity.isFinishing && activity.rewardedInterstitialAd == null)
    }

    @Test
    fun disconnectingPlainInterstitialOrNoAd() {
        val withAd = disconnecting(rewarded = false, plain = true)
        withAd.binding!!.disconnectButton.performClick()
        idle()
        event("IntDisAdDismissedFullScreenContent84.0", "WithoutVPN")
        assertTrue(withAd.interstitialAd == null)
        // The events are cleared so that the second screen's check sees only its own events.
        analytics.events.clear()
        val noAd = disconnecting(rewarded = false, plain = false)
        // With both interstitials off, no IntDis event is logged, and the click finishes the
        // screen without idling.
        assertTrue(analytics.events.none { it.first.contains("IntDis") })
        noAd.binding!!.disconnectButton.performClick()
        assertTrue(noAd.isFinishing)
    }

    @Test
    fun blankNativeUnitFailsAndExitDialogStops() {
        // A blank unit of one space fails the native load, which leaves the container hidden.
        val activity = disconnecting(rewarded = false, plain = false, native = " ")
        event("NatDisDialogAdFailedToLoad84.0", "domain: com.google.android.gms.ads, code: 1")
        assertEquals(View.GONE, activity.binding!!.container.visibility)
        activity.binding!!.closeButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Broadcasts are cleared after setup's stop, so the final sent(stop) proves that the
        // dialog click sends it again.
        shadowOf(app).clearBroadcastIntents()
        find(DisconnectDialogClickListener::class.java, dialog.window!!.decorView)!!.performClick()
        assertTrue(sent(stop) && activity.isFinishing && !dialog.isShowing)
    }
}
