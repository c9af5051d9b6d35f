/*
 * Runs the whole launch path once as a JUnit test and reports where it ends. It sets up the
 * backend, a Wi-Fi network and the notification permission. It then loops: run the main looper,
 * take the next intent the current screen started, and build that screen from the intent. This
 * goes on until a MainActivity is reached or a minute of wall time passes. Finally it prints the
 * main screen's status, server and timer texts and the number of requests the backend recorded.
 */
package start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import prefs.AppPreferences

/**
 * The README's start command: does Android's part under Robolectric and no more. It starts the backend
 * stand-in on this machine, points the app's base-URL setting at it, sets what the Android runtime sets,
 * launches the launcher activity and follows the screens the app opens until the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = BackendServer()
        // server.start() returns the base URL, which goes into the "backend.url" system property
        // before any activity is built.
        System.setProperty("backend.url", server.start())
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // granted at install time
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("screen: ${activity.javaClass.simpleName}")
        val end = System.currentTimeMillis() + 60_000
        while (activity !is MainActivity && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            // nextStartedActivity takes the intent off the queue; when nothing was started yet,
            // the loop simply runs again.
            val next: Intent = shadowOf(activity).nextStartedActivity ?: continue
            // An intent with no component cannot be turned into an activity class, so it is
            // printed and skipped.
            if (next.component == null) { println("intent: $next"); continue }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // Building with the intent hands its action and extras to the next screen.
            activity = Robolectric.buildActivity(type, next).setup().get()
            println("screen: ${type.simpleName}")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The loop also ends when the minute runs out; in that case error fails the run here.
        val main = activity as? MainActivity ?: error("the main screen was not reached")
        val b = main.mainBinding!!
        println("main screen: status \"${b.tvConnectionStatus.text}\", server \"${b.tvServerName.text}\", " +
            "timer \"${b.tvTimer.text}\" (${if (b.tvTimer.visibility == View.VISIBLE) "shown" else "hidden"})")
        println("config from the backend: telegram ${AppPreferences.TELEGRAM_ADDRESS.getString()}, " +
            "${server.records.size} request(s) recorded by the backend stand-in")
        server.stop()
    }
}
