/*
 * Drives MainActivity end to end under Robolectric. It taps the screen's views and feeds it bus
 * events and broadcasts as the VPN, timer and test services would, then checks the status text,
 * the dialogs, and the intents the app sends or starts. Time moves only when idle advances the
 * main looper, so the idles below (1200 ms after a server choice, 1100 ms after a start) let the
 * screen's delayed steps run. Most tests connect through chooseAndConnect, which plays the server
 * choice, the VPN consent and the service's answers in that order. Preferences set before open()
 * decide what the screen shows when it is built.
 */
package main

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GravityCompat
import app.home.ServerAddressTask
import app.model.LocationModelEntity
import app.model.ServerModelEntity
import com.google.gson.Gson
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.services.ConnectionTimerService
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import com.selrabex.jimbo2023.app.v2ray.service.V2RayTestService
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import events.BusRegistry
import events.ServerSelection
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import prefs.AppPreferences
import storage.AppDataStore
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** The main screen driven through its views and broadcasts. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * idleFor runs every main-looper task due within ms and moves Robolectric's clock; with 0 it
     * runs only tasks due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val MainActivity.b get() = mainBinding!!
    /**
     * Compares the status text with the string resource, so the check holds in any locale.
     */
    private fun isStatus(a: MainActivity, id: Int) = assertEquals(a.getString(id), a.b.tvConnectionStatus.text.toString())
    /**
     * setPackage makes the app's own receivers get the broadcast; key and content always travel
     * together, and idle() runs the receivers before the caller checks the screen.
     */
    private fun send(action: String, key: Int? = null, time: Int? = null, content: String = "") {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply {
            key?.let { putExtra("key", it).putExtra("content", content) }
            time?.let { putExtra(ConnectionTimerService.TIME_EXTRA, it) }
        })
        idle()
    }
    /**
     * Looks at every broadcast recorded since the last clearBroadcastIntents, so tests clear first
     * in order to see only what a later action sent.
     */
    private fun sentToService(key: Int) = shadowOf(app).broadcastIntents
        .any { it.action == V2RayVpnService.ACTION_SERVICE && it.getIntExtra("key", 0) == key }
    /**
     * nextStartedService removes each intent it returns, so this drains the whole queue: starts of
     * other services are lost too, and a later call sees only starts made after this one.
     */
    private fun started(cls: Class<*>): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == cls.name }.toList()
    private fun vpnStarts() = started(V2RayVpnService::class.java)
    private fun config(port: Int) = """{"inbounds":[],"outbounds":[{"protocol":"vless","settings":{"vnext":[""" +
        """{"address":"127.0.0.1","port":$port}]}},{"protocol":"freedom"}],"routing":{}}"""
    private fun location(port: Int = 1) = LocationModelEntity("Germany", "", "DE",
        listOf(ServerModelEntity("Berlin", "1", 1, 0, "127.0.0.1", config(port))))
    /**
     * Saves a CUSTOM profile and returns its guid, which tests compare with the "guid" extra of
     * VPN starts.
     */
    private fun saveServer(port: Int) = AppDataStore.saveServer(ProfileItem.create(EConfigType.CUSTOM))
        .also { AppDataStore.saveServerConfig(it, config(port)) }
    /**
     * Gives the active network Wi-Fi transport; the tests that connect by VPN or search call this
     * first.
     */
    private fun network() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }

    /** The VPN consent screen the connect opened answers OK. */
    private fun grantVpnConsent(a: MainActivity) {
        // The consent intent is the one started for a result with no action; the sequence ends
        // when the queue is empty, so first throws if no consent was requested.
        val consent = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == null }
        // Answering RESULT_OK lets the screen go on and start the VPN service.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
    }

    /** A server is chosen on the server screen; the VPN service answers the start it receives. */
    private fun chooseAndConnect(a: MainActivity) {
        BusRegistry.bus.onNext(ServerSelection(location(), 0))
        // Gives the screen time to act on the selection before consent is answered.
        idle(1200)
        // Cleared so that sentToService later sees only what this connection sends.
        shadowOf(app).clearBroadcastIntents()
        grantVpnConsent(a)
        // Exactly one VPN start, carrying the guid of the server the selection stored.
        assertEquals(AppDataStore.getSelectedServer(), vpnStarts().single().getStringExtra("guid"))
        // Key 31 on ACTION_ACTIVITY and then the start broadcast play the service's replies; the
        // 1100 ms idle lets the screen's follow-up steps run.
        send(V2RayVpnService.ACTION_ACTIVITY, 31)
        send("livevpnStartV2rayServiceAndShowNotificationIntentFilter")
        idle(1100)
    }

    @Test
    fun opensDisconnectedOrRestoresConnection() {
        // 1800 seconds is 30 minutes, the amount the reward label shows.
        AppPreferences.USER_CONNECTION_LIMIT.setInt(1800)
        val a = open()
        assertEquals(View.GONE, a.b.tvTimer.visibility)
        assertEquals(a.getString(R.string.main_select_server), a.b.tvServerName.text.toString())
        assertEquals("+ 30 Mins", a.b.tvRewardTime.text.toString())
        isStatus(a, R.string.btn_disconnected)

        AppPreferences.SELECTED_LOCATION.setString(Gson().toJson(location()))
        AppPreferences.CONNECTION_STATUS.setBoolean(false)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(app, V2RayVpnService::class.java) }))
        // With a saved location, CONNECTION_STATUS false and V2RayVpnService listed as running,
        // the new screen opens connected and shows the saved location.
        val c = open()
        isStatus(c, R.string.btn_connected)
        assertEquals("Germany", c.b.tvServerName.text.toString())
    }

    @Test
    fun chosenServerConnectsAndTimerDisconnectsAtLimit() {
        AppPreferences.USER_CONNECTION_LIMIT.setInt(1800)
        val a = open()
        chooseAndConnect(a)
        isStatus(a, R.string.btn_connected)
        // Connecting starts ConnectionTimerService exactly once.
        assertEquals(1, started(ConnectionTimerService::class.java).size)

        // TIME_EXTRA is in elapsed seconds: 61 is shown as 00:01:01.
        send(ConnectionTimerService.TIMER_UPDATED, time = 61)
        assertEquals("00:01:01", a.b.tvTimer.text.toString())
        // At 1796 seconds, four short of the 1800 limit, the screen already disconnects and sends
        // key 4 to the service.
        send(ConnectionTimerService.TIMER_UPDATED, time = 1796)
        isStatus(a, R.string.btn_disconnected)
        assertTrue(sentToService(4))

        a.selectedLocation = location() // a location already selected, the service stopped
        // Key 12 on ACTION_ACTIVITY; with a location already set, tapping connect goes straight to
        // connecting.
        send(V2RayVpnService.ACTION_ACTIVITY, 12)
        a.b.ivConnectButton.performClick()
        isStatus(a, R.string.btn_connecting)
    }

    @Test
    fun connectByVpnShowsLoadingDialogAndInterstitial() {
        network()
        listOf(AppPreferences.SHOW_ADMOB_ADS, AppPreferences.LOAD_ADS_BY_VPN, AppPreferences.INT_CON_ACTIVE,
            AppPreferences.CONNECTION_PING).forEach { it.setBoolean(true) }
        AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.setString("connect-unit")
        AppPreferences.CONNECT_DELAY.setInt(10)
        val a = open()
        repeat(2) { // a second connection in the same screen completes after its ping as well
            chooseAndConnect(a)
            assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
            // Key 61 with content "50" plays the ping answer; after it and a 2000 ms idle the
            // loading dialog is gone and connectingDialog is null.
            send(V2RayVpnService.ACTION_ACTIVITY, 61, content = "50")
            idle(2000)
            assertNull(a.connectingDialog)
            isStatus(a, R.string.btn_connected)
            // Resets the screen so the second round starts from disconnected.
            a.changeUiStateToDisConnected()
        }
    }

    @Test
    fun disconnectAndCancelDialogsStopTheService() {
        val a = open()
        chooseAndConnect(a)
        shadowOf(app).clearBroadcastIntents()
        a.b.ivConnectButton.performClick()
        // Tapping connect while connected opens the disconnect dialog, and its primary view
        // confirms.
        a.rDisconnectDialogNewBinding.primaryView.performClick()
        isStatus(a, R.string.btn_disconnected)
        assertTrue(sentToService(4))
        // CONNECTION_STATUS reads true after a disconnect made from this dialog.
        assertTrue(AppPreferences.CONNECTION_STATUS.getBoolean())

        BusRegistry.bus.onNext(ServerSelection(location(), 0))
        idle(1200)
        shadowOf(app).clearBroadcastIntents()
        isStatus(a, R.string.btn_connecting)
        send("livevpnStartV2rayServiceAndShowNotificationIntentFilter")
        // A new selection leaves the screen connecting; cancelling from the dialog that
        // ivConnecting opens disconnects and sends key 4.
        a.b.ivConnecting.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel_connection).performClick()
        isStatus(a, R.string.btn_disconnected)
        assertTrue(sentToService(4))
        // The 1100 ms idle checks that no delayed step brings the status back or sends key 9993.
        idle(1100)
        isStatus(a, R.string.btn_disconnected)
        assertFalse(sentToService(9993))
    }

    @Test
    fun failedStartEndsDisconnected() {
        val a = open()
        BusRegistry.bus.onNext(ServerSelection(location(), 0))
        idle(1200)
        grantVpnConsent(a)
        // Overwrites the selected server's config with one that has only a freedom outbound,
        // before the service gets the screen's start intent.
        AppDataStore.saveServerConfig(AppDataStore.getSelectedServer()!!, """{"outbounds":[{"protocol":"freedom"}]}""")
        // Robolectric does not run started services, so the service is built with the screen's own
        // intent and started by hand.
        Robolectric.buildService(V2RayVpnService::class.java, vpnStarts().single()).create().startCommand(0, 1)
        idle()
        isStatus(a, R.string.btn_disconnected)
    }

    @Test
    fun rewardDoublesLimitFailedLoadFreesDialog() {
        listOf(AppPreferences.SHOW_ADMOB_ADS, AppPreferences.REW_ACTIVE).forEach { it.setBoolean(true) }
        AppPreferences.REWARD_AD_UNIT.setString("reward-unit")
        AppPreferences.USER_CONNECTION_LIMIT.setInt(1800)
        val a = open()
        // Made visible by hand so the click reaches the button.
        a.b.rewardButton.visibility = View.VISIBLE
        a.b.rewardButton.performClick()
        idle()
        // The limit doubles from 1800 to 3600, the button hides, and no reward dialog is left
        // showing.
        assertEquals(3600, AppPreferences.USER_CONNECTION_LIMIT_INCREASED.getInt())
        assertEquals(View.GONE, a.b.rewardButton.visibility)
        assertFalse(a.rewardDialog!!.isShowing)

        // A blank unit makes the next reward load fail.
        AppPreferences.REWARD_AD_UNIT.setString(" ")
        send("livevpnchangeUiStateToConnectedBroadCastIntentFilter") // the first connection offers the reward
        idle(1100)
        assertFalse(AppPreferences.IS_FIRST_CONNECTION.getBoolean())
        assertEquals(a.getString(R.string.reward_ad_failed), a.rewardDialogBinding!!.regularText.text)
        // After the failure the dialog shows reward_ad_failed and can be cancelled.
        assertTrue(shadowOf(a.rewardDialog).isCancelable)
    }

    @Test
    fun fifthConnectionAsksIranianUsersForARating() {
        AppPreferences.IS_IRANIAN_USER.setBoolean(true)
        // A count of 4 makes the connection broadcast below the fifth connection.
        AppPreferences.CONNECTION_COUNT.setInt(4)
        AppPreferences.GOOGLE_PLAY_LINK.setString("https://example.org/app")
        val a = open()
        send("livevpnchangeUiStateToConnectedBroadCastIntentFilter")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        // OK opens GOOGLE_PLAY_LINK as the data of the started activity.
        assertEquals("https://example.org/app", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun updateReminderRecordsLaterForcedHasNoWayOut() {
        // Set before opening, so the screen shows the update reminder as soon as it opens.
        AppPreferences.APP_VERSION.setFloat(85f)
        val a = open()
        val reminder = ShadowDialog.getLatestDialog()
        reminder.findViewById<View>(R.id.btn_later).performClick()
        assertFalse(reminder.isShowing)
        // Later stores the current time as LAST_UPDATE_TIME; the 60 s margin allows for the test's
        // own run time.
        assertTrue(System.currentTimeMillis() - AppPreferences.LAST_UPDATE_TIME.getLong() < 60_000)

        AppPreferences.FORCE_UPDATE.setBoolean(true)
        AppPreferences.FORCE_LIMIT.setInt(4)
        // With FORCE_UPDATE and FORCE_LIMIT 4, checkAppUpdate shows the forced form: no Later
        // button, not cancelable, and Update starts ACTION_VIEW while the dialog stays open.
        a.checkAppUpdate()
        val forced = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btn_later).visibility)
        assertFalse(shadowOf(forced).isCancelable)
        forced.findViewById<View>(R.id.btn_update).performClick()
        assertTrue(forced.isShowing)
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun searchPicksTheAnsweringServerAndCancelStops() {
        network()
        AppPreferences.AUTO_CONNECT.setBoolean(true)
        // A loopback socket that accepts connections stays open for the whole search; the other
        // port comes from a socket closed at once, so nothing answers on it.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val closed = saveServer(ServerSocket(0).use { it.localPort })
            val open = saveServer(server.localPort)
            val a = open()
            a.b.ivConnectButton.performClick()
            // With a null prepare result, VpnService.prepare reports that consent is already
            // given, so no consent screen is needed.
            ShadowVpnService.setPrepareResult(null)
            val tests = Robolectric.buildService(V2RayTestService::class.java).create().get()
            // Every start the screen made for the test service is passed to a hand-built instance,
            // since Robolectric does not run them itself.
            started(V2RayTestService::class.java).forEach { tests.onStartCommand(it, 0, 1) }
            var connect = emptyList<Intent>()
            // Polls with real sleeps as well as looper idles until a VPN start appears or the
            // screen stops searching.
            while (connect.isEmpty() && a.serverFinding) { Thread.sleep(50); idle(200); connect = vpnStarts() }
            // The single VPN start carries the guid of the server whose port answered.
            assertEquals(open, connect.single().getStringExtra("guid"))

            // Only the closed server remains, so this search cannot find an answering server.
            AppDataStore.saveServerGuids(listOf(closed))
            a.viewModel.refreshState()
            a.changeUiStateToDisConnected()
            a.b.ivConnectButton.performClick()
            a.updateDialogBinding!!.footerView.performClick()
            // Tapping the footer of the update dialog sends key 72 to the test service and sets
            // pingCancelled.
            assertTrue(started(V2RayTestService::class.java).any { it.getIntExtra("key", 0) == 72 })
            assertTrue(a.pingCancelled)
            idle(16_000)
            // Even after 16 s no VPN start was made.
            assertTrue(vpnStarts().isEmpty())
        }
    }

    @Test
    fun shareLinkResolvesToConfig() {
        // The share link's host, port and the URL-decoded fragment become the address, port and
        // remarks of the config.
        val c = Gson().fromJson(ServerAddressTask.resolve("vless://id@127.0.0.1:10811?type=tcp#Amsterdam%201"), V2rayConfig::class.java)
        assertEquals(listOf("127.0.0.1", 10811, "Amsterdam 1"), listOf(c.getProxyOutbound()!!.getServerAddress(), c.getProxyOutbound()!!.getServerPort(), c.getRemarks()))
    }

    @Test
    fun menuButtonOpensDrawerAndAnItemActs() {
        val a = open()
        val drawer = a.b.drawerLayout
        a.b.menuHeader.ivMenuButton.performClick()
        repeat(3) { idle(300); drawer.computeScroll() } // the frames that settle the drawer
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val rv = a.b.rvMenu
        // Row 1 is the second item; a DOWN and an UP inside it make a tap, which opens
        // ServerActivity.
        val row = rv.getChildAt(1)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.left + 5f, row.top + 5f, 0))
        }
        assertEquals(ServerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
