package main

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
import jsonutil.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import prefs.AppPreferences
import storage.AppDataStore
import java.io.Serializable
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** J6, J8, J11, J13, J14, J16–J20: the main screen driven through its views and broadcasts. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun status(a: MainActivity) = a.mainBinding!!.tvConnectionStatus.text.toString()
    private fun send(action: String, key: Int? = null, content: Serializable = "", time: Int? = null) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply {
            key?.let { putExtra("key", it).putExtra("content", content) }
            time?.let { putExtra(ConnectionTimerService.TIME_EXTRA, it) }
        })
        idle()
    }
    private fun sentToService(key: Int) = shadowOf(app).broadcastIntents
        .any { it.action == V2RayVpnService.ACTION_SERVICE && it.getIntExtra("key", 0) == key }
    private fun started(cls: Class<*>): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == cls.name }.toList()
    private fun config(port: Int) = """{"inbounds":[],"outbounds":[{"protocol":"vless","settings":{"vnext":[""" +
        """{"address":"127.0.0.1","port":$port}]}},{"protocol":"freedom"}],"routing":{}}"""
    private fun location(port: Int = 1) = LocationModelEntity("Germany", "", "DE",
        listOf(ServerModelEntity("Berlin", "1", 1, 0, "127.0.0.1", config(port))))
    private fun saveServer(port: Int) = AppDataStore.saveServer(ProfileItem.create(EConfigType.CUSTOM))
        .also { AppDataStore.saveServerConfig(it, config(port)) }
    private fun network() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A server is chosen on the server screen; the VPN service answers the start it receives. */
    private fun chooseAndConnect(a: MainActivity) {
        BusRegistry.bus.onNext(ServerSelection(location(), 0))
        idle(1200)
        shadowOf(app).clearBroadcastIntents()
        assertEquals(AppDataStore.getSelectedServer(), started(V2RayVpnService::class.java).single().getStringExtra("guid"))
        send(V2RayVpnService.ACTION_ACTIVITY, 31)
        send("livevpnStartV2rayServiceAndShowNotificationIntentFilter")
        idle(1100)
    }

    @Test
    fun opensDisconnectedOrRestoresTheRunningConnection() {
        AppPreferences.USER_CONNECTION_LIMIT.setInt(1800)
        val a = open()
        assertEquals(View.GONE, a.mainBinding!!.tvTimer.visibility)
        assertEquals(a.getString(R.string.main_select_server), a.mainBinding!!.tvServerName.text.toString())
        assertEquals("+ 30 Mins", a.mainBinding!!.tvRewardTime.text.toString())
        assertEquals(a.getString(R.string.btn_disconnected), status(a))

        AppPreferences.SELECTED_LOCATION.setString(Gson().toJson(location()))
        AppPreferences.CONNECTION_STATUS.setBoolean(false)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(app, V2RayVpnService::class.java) }))
        val b = open()
        assertEquals(b.getString(R.string.btn_connected), status(b))
        assertEquals("Germany", b.mainBinding!!.tvServerName.text.toString())
    }

    @Test
    fun chosenServerConnectsThenTimerTicksAndDisconnectsAtTheLimit() {
        AppPreferences.USER_CONNECTION_LIMIT.setInt(1800)
        val a = open()
        chooseAndConnect(a)
        assertEquals(a.getString(R.string.btn_connected), status(a))
        assertEquals(1, started(ConnectionTimerService::class.java).size)

        send(ConnectionTimerService.TIMER_UPDATED, time = 61)
        assertEquals("00:01:01", a.mainBinding!!.tvTimer.text.toString())
        send(ConnectionTimerService.TIMER_UPDATED, time = 1796)
        assertEquals(a.getString(R.string.btn_disconnected), status(a))
        assertTrue(sentToService(4))
    }

    @Test
    fun connectByVpnShowsLoadingDialogAndInterstitialThenConnected() {
        network()
        listOf(AppPreferences.SHOW_ADMOB_ADS, AppPreferences.LOAD_ADS_BY_VPN, AppPreferences.INT_CON_ACTIVE).forEach { it.setBoolean(true) }
        AppPreferences.INTERSTITIAL_CONNECT_AD_UNIT.setString("connect-unit")
        val a = open()
        chooseAndConnect(a)
        assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
        assertNull(a.connectingDialog)
        assertEquals(a.getString(R.string.btn_connected), status(a))
    }

    @Test
    fun disconnectDialogConfirmAndCancelDialogStopTheService() {
        val a = open()
        chooseAndConnect(a)
        shadowOf(app).clearBroadcastIntents()
        a.mainBinding!!.ivConnectButton.performClick()
        a.rDisconnectDialogNewBinding.primaryView.performClick()
        assertEquals(a.getString(R.string.btn_disconnected), status(a))
        assertTrue(sentToService(4))
        assertTrue(AppPreferences.CONNECTION_STATUS.getBoolean())

        BusRegistry.bus.onNext(ServerSelection(location(), 0))
        idle(1200)
        shadowOf(app).clearBroadcastIntents()
        assertEquals(a.getString(R.string.btn_connecting), status(a))
        a.mainBinding!!.ivConnecting.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel_connection).performClick()
        assertEquals(a.getString(R.string.btn_disconnected), status(a))
        assertTrue(sentToService(4))
    }

    @Test
    fun rewardDoublesTheLimitAndAFailedLoadLetsTheDialogGo() {
        AppPreferences.SHOW_ADMOB_ADS.setBoolean(true)
        AppPreferences.REW_ACTIVE.setBoolean(true)
        AppPreferences.REWARD_AD_UNIT.setString("reward-unit")
        AppPreferences.USER_CONNECTION_LIMIT.setInt(1800)
        val a = open()
        a.mainBinding!!.rewardButton.visibility = View.VISIBLE
        a.mainBinding!!.rewardButton.performClick()
        idle()
        assertEquals(3600, AppPreferences.USER_CONNECTION_LIMIT_INCREASED.getInt())
        assertEquals(View.GONE, a.mainBinding!!.rewardButton.visibility)
        assertFalse(a.rewardDialog!!.isShowing)

        AppPreferences.REWARD_AD_UNIT.setString(" ")
        a.showRewardDialog()
        idle()
        assertEquals(a.getString(R.string.reward_ad_failed), a.rewardDialogBinding!!.regularText.text.toString())
        assertTrue(shadowOf(a.rewardDialog).isCancelable)
    }

    @Test
    fun fifthConnectionOfAnIranianUserAsksForARatingThatOpensTheStore() {
        AppPreferences.IS_IRANIAN_USER.setBoolean(true)
        AppPreferences.CONNECTION_COUNT.setInt(4)
        AppPreferences.GOOGLE_PLAY_LINK.setString("https://example.org/app")
        val a = open()
        send("livevpnchangeUiStateToConnectedBroadCastIntentFilter")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        val store = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://example.org/app", store.dataString)
    }

    @Test
    fun updateReminderRecordsLaterAndAForcedUpdateLeavesNoWayOut() {
        AppPreferences.APP_VERSION.setFloat(85f)
        val a = open()
        val reminder = ShadowDialog.getLatestDialog()
        reminder.findViewById<View>(R.id.btn_later).performClick()
        assertFalse(reminder.isShowing)
        assertTrue(System.currentTimeMillis() - AppPreferences.LAST_UPDATE_TIME.getLong() < 60_000)

        AppPreferences.FORCE_UPDATE.setBoolean(true)
        AppPreferences.FORCE_LIMIT.setInt(4)
        a.checkAppUpdate()
        val forced = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btn_later).visibility)
        assertFalse(shadowOf(forced).isCancelable)
        forced.findViewById<View>(R.id.btn_update).performClick()
        assertTrue(forced.isShowing)
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun autoConnectSearchPicksTheAnsweringServerAndCancelStopsIt() {
        network()
        AppPreferences.AUTO_CONNECT.setBoolean(true)
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val closed = saveServer(ServerSocket(0).use { it.localPort })
            val open = saveServer(server.localPort)
            val a = open()
            a.mainBinding!!.ivConnectButton.performClick()
            val tests = Robolectric.buildService(V2RayTestService::class.java).create().get()
            started(V2RayTestService::class.java).forEach { tests.onStartCommand(it, 0, 1) }
            var connect = emptyList<Intent>()
            repeat(60) { if (connect.isEmpty()) { Thread.sleep(50); idle(200); connect = started(V2RayVpnService::class.java) } }
            assertEquals(open, connect.single().getStringExtra("guid"))

            AppDataStore.saveServerGuids(listOf(closed))
            a.viewModel.refreshState()
            a.changeUiStateToDisConnected()
            a.mainBinding!!.ivConnectButton.performClick()
            a.updateDialogBinding!!.footerView.performClick()
            assertTrue(started(V2RayTestService::class.java).any { it.getIntExtra("key", 0) == 72 })
            assertTrue(a.pingCancelled)
            idle(16_000)
            assertTrue(started(V2RayVpnService::class.java).isEmpty())
        }
    }

    @Test
    fun shareLinkResolvesToAConfigWithItsOutbound() {
        val c = JsonUtils.fromJson(V2rayConfig::class.java, ServerAddressTask.resolve("vless://id@127.0.0.1:10811?type=tcp#Amsterdam%201"))
        assertEquals(listOf("127.0.0.1", 10811, "Amsterdam 1"), listOf(c.getProxyOutbound()!!.getServerAddress(), c.getProxyOutbound()!!.getServerPort(), c.getRemarks()))
    }

    @Test
    fun menuButtonOpensTheDrawerAndAnItemActs() {
        val a = open()
        val drawer = a.mainBinding!!.drawerLayout
        a.mainBinding!!.menuHeader.ivMenuButton.performClick()
        idle(500)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val rv = a.mainBinding!!.rvMenu
        assertEquals(4, rv.adapter!!.itemCount)
        val row = rv.getChildAt(1)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.left + 5f, row.top + 5f, 0))
        }
        assertEquals(ServerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
