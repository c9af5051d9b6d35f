/*
 * Robolectric tests run against a local backend that is started before each test and stopped after
 * it. They cover the splash's config fetch and storage, device registration with its signed
 * headers, the unknown-host toast and the push-message service. Work done on other threads is
 * awaited with waitUntil, which idles the main looper until a condition holds or 10 seconds pass.
 * restartBackend swaps in a backend that serves a given config.json.
 */
package backend

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.services.FirebaseMessagingService
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.data.remote.di.ApiEntryPoint
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import local.LocalDataSource
import mapper.ConfigRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import prefs.AppPreferences

@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun startBackend() {
        server = startTestBackend()
    }

    @After
    fun stopBackend() = server.stop()

    /**
     * Stops the running backend, then starts one whose setup writes configJson as config.json in
     * the directory it is given.
     */
    private fun restartBackend(configJson: String) {
        server.stop()
        server = startTestBackend { File(it, "config.json").writeText(configJson) }
    }

    /**
     * Polls every 20 ms and runs due main-looper tasks each time so posted callbacks progress;
     * after 10 s it throws IllegalStateException with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Fakes Wi-Fi on the active network before building MainActivity, so it starts with a network
     * available.
     */
    private fun startMainActivityOnWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun splashFetchesTheBackendConfigAndStoresIt() {
        // Only create runs; fetchData is called directly rather than through the splash's step
        // chain.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        splash.fetchData()
        // The test waits for the first stored value, then checks that each config field landed in
        // its own preference with its own type.
        waitUntil { AppPreferences.TELEGRAM_ADDRESS.getString() != null }

        assertEquals("https://t.me/local_support", AppPreferences.TELEGRAM_ADDRESS.getString())
        assertEquals(1800, AppPreferences.USER_CONNECTION_LIMIT.getInt())
        assertEquals(15000L, AppPreferences.USER_AUTO_HANDLER.getLong())
        assertEquals(500, AppPreferences.DELAY_SMART.getInt())
        assertEquals("1.1.1.1", AppPreferences.DNS_SERVER.getString())
        assertTrue(AppPreferences.SMART_SERVER.getString()!!.startsWith("vless://"))
        assertTrue(AppPreferences.SHOW_ADMOB_ADS.getBoolean())
        assertEquals("ca-app-pub-0000000000000000/1000000001", AppPreferences.APP_OPEN_AD_UNIT.getString())
        // the app-open flags are kept as sent, each under its own name
        assertEquals(true, AppPreferences.APP_OPEN_ACTIVE.getBoolean())
        assertEquals(false, AppPreferences.APP_OPEN_IN_IRAN.getBoolean())
        assertEquals("ca-app-pub-0000000000000000/1000000011",
            AppPreferences.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString())
        assertEquals(5, AppPreferences.INT_SMART_DISCONNECT_INTERVAL.getInt())
        assertEquals(84.0f, AppPreferences.APP_VERSION.getFloat())
        assertEquals("A new version is ready", AppPreferences.ENGLISH_UPDATE_TEXT.getString())
        assertEquals(false, AppPreferences.LOAD_ADS_BY_VPN.getBoolean())
    }

    @Test
    fun aReplyWithoutDataFailsTheFetchAndStoresNothing() {
        // This reply has a statusCode and a message but no data field.
        restartBackend("""{"statusCode":503,"message":"maintenance"}""")
        val api = EntryPointAccessors.fromApplication(app, ApiEntryPoint::class.java).apiService()
        val loader = ConfigRepository(api, LocalDataSource(app)).dataSource
        val failure = runCatching { runBlocking { loader.fetchConfig() } }.exceptionOrNull()
        // The fetch throws NullPointerException on the missing data instead of returning a result.
        assertTrue(failure is NullPointerException)

        // the splash gives up on the config, leaves smart mode off and goes on
        AppPreferences.SMART_ACTIVE.setBoolean(true)
        // SMART_ACTIVE is set true first, so its turning false shows that the splash's failure
        // path ran; no config value is stored.
        Robolectric.buildActivity(SplashActivity::class.java).create().get().fetchData()
        waitUntil { !AppPreferences.SMART_ACTIVE.getBoolean() }
        assertNull(AppPreferences.TELEGRAM_ADDRESS.getString())
    }

    @Test
    fun mainActivityRegistersTheDeviceWithItsFcmToken() {
        startMainActivityOnWifi()
        waitUntil { AppPreferences.FCM_TOKEN.getString() != null }

        val token = FirebaseMessaging.getInstance().token.result
        // Exactly one request reaches the backend: the device registration at /api/v1/devices,
        // carrying the FCM token and device id in its body.
        val record = server.records.single()
        assertEquals("/api/v1/devices", record.path)
        assertEquals(token, record.body.get("fcmToken").asString)
        assertEquals(token, AppPreferences.FCM_TOKEN.getString())
        val deviceId = AppPreferences.UNIQUE_DEVICE_ID.getString()!!
        assertEquals(deviceId, record.body.get("uniqueDeviceId").asString)
        // The device id is also sent as a header; header names are looked up in lower case.
        assertEquals(deviceId, record.headers["uniquedeviceid"])
        assertEquals("ApiKey YOUR_API_KEY", record.headers["authorization"])
        assertEquals("vpn.livevpn.vpnable.gem", record.headers["application"])
        // The user agent header equals the http.agent system property.
        assertEquals(System.getProperty("http.agent"), record.headers["useragent"])
        // "qwer" is a fresh value signed with the key kept in the app's lock file
        val (nonce, digest) = record.headers.getValue("qwer").split(":")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(File(app.applicationInfo.dataDir, "lock.file").readBytes(), "HmacSHA256"))
        assertEquals(mac.doFinal(nonce.toByteArray()).joinToString("") { "%02x".format(it) }, digest)
    }

    @Test
    fun anUnknownBackendHostShowsTheUnknownHostToast() {
        // only with the test hosts file, so that the lookup never leaves this machine
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null)
        // This points the client at a host under the reserved .invalid domain, which never
        // resolves; the test waits for the toast and expects no token to be saved.
        System.setProperty("backend.url", "http://backend.invalid/")
        startMainActivityOnWifi()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.unknown_host_from_exception_err) }
        assertNull(AppPreferences.FCM_TOKEN.getString())
    }

    @Test
    fun aPushMessageWithALinkShowsANotificationThatOpensItInTheStore() {
        val service = FirebaseMessagingService::class.java
        val event = com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        Robolectric.buildService(service, Intent(event)).create().startCommand(0, 1)
        // A messaging event without a link posts no notification.
        assertTrue(nm.allNotifications.isEmpty())

        val link = "https://play.google.com/store/apps/details?id=vpn.livevpn.vpnable.gem"
        Robolectric.buildService(service, Intent(event).putExtra("link", link)).create().startCommand(0, 2)
        // With a link, exactly one notification is posted on the push channel, and its content
        // intent views the link in the store app's package.
        val notification = nm.allNotifications.single()
        assertEquals("push_notification_channel", notification.channelId)
        assertNotNull(manager.getNotificationChannel("push_notification_channel"))
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        assertEquals("com.android.vending", opened.`package`)
    }

    @Test
    fun aNewFcmTokenIsSaved() {
        val intent = Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN)
            .putExtra("token", "token-from-this-machine")
        Robolectric.buildService(FirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // startCommand handles the new-token intent at once, so the saved token can be read
        // straight after.
        assertEquals("token-from-this-machine", AppPreferences.FCM_TOKEN.getString())
    }
}
