/*
 * Tests the server list screen against a local test backend whose locations.json decides the
 * reply. Each test starts the backend, sometimes with an edited or empty data directory. It then
 * builds ServerActivity through open, which polls until a given condition holds. Finally it checks
 * the list, the message or the dialog, or what the main screen and the preferences show after a
 * pick.
 */
package vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import backend.startTestBackend
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prefs.AppPreferences
import storage.AppDataStore
import java.io.File
import java.time.Duration

/** The server list from the backend stand-in, a choice handed to the main screen. */
@RunWith(RobolectricTestRunner::class)
class ServerActivityTest {
    private var backend: BackendServer? = null
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() { backend?.stop() }

    private fun startBackend(dataDir: File = File("stubs/backend/data")) {
        backend = startTestBackend(dataDir)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(until: (ServerActivity) -> Boolean): ServerActivity {
        val activity = Robolectric.buildActivity(ServerActivity::class.java).setup().get()
        // Up to 100 tries, each running due main-looper work and then sleeping 50 ms, so about 5 s
        // before the AssertionError.
        repeat(100) { idle(); if (until(activity)) return activity; Thread.sleep(50) }
        throw AssertionError("server screen did not settle")
    }

    @Test
    fun choiceOfAServerIsShownSavedAndApplied() {
        startBackend()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val servers = open { it.binding!!.list.childCount == 2 }
        // The first list entry holds its servers under vpn_location_servers, and child 1 there is
        // the location's second server row.
        val rows = servers.binding!!.list.getChildAt(0).findViewById<ViewGroup>(R.id.vpn_location_servers)
        assertEquals("Amsterdam 2", (rows.getChildAt(1) as TextView).text)

        // The click must finish the server screen at once; the following 1.2 s of looper time lets
        // the main screen show the pick.
        rows.getChildAt(1).performClick()
        assertTrue(servers.isFinishing)
        idle(1200)
        assertEquals("Netherlands", main.mainBinding!!.tvServerName.text.toString())
        assertEquals("Amsterdam 2", main.mainBinding!!.tvServerLocation.text.toString())
        assertEquals("Netherlands", AppPreferences.LOCATION_NAME.getString())
        // Index 1 matches the clicked child, the second row of the location.
        assertEquals(1, AppPreferences.SELECTED_LOCATION_SERVER_INDEX.getInt())
        assertTrue(AppPreferences.SELECTED_LOCATION.getString()!!.contains("Netherlands"))
        val config = AppDataStore.getServerConfig(AppDataStore.getSelectedServer()!!)!!
        assertTrue(config.contains("\"port\":10812"))
    }

    @Test
    fun theReplysIranianUserFlagIsKeptAndBringsTheRateDialog() {
        // Flips isIranianUser from false to true in the served locations.json before the backend
        // starts serving.
        backend = startTestBackend { File(it, "locations.json").run { writeText(readText().replace("\"isIranianUser\": false", "\"isIranianUser\": true")) } }
        AppPreferences.CONNECTION_COUNT.setInt(4)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The poll waits for the flag itself, since the saved preference is what this test checks
        // comes from the reply.
        open { AppPreferences.IS_IRANIAN_USER.getBoolean() }
        main.changeUiStateToConnected()
        // With CONNECTION_COUNT at 4, switching the main screen to connected must show a dialog
        // whose btn_ok is visible.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).isShown)
    }

    @Test
    fun failingEmptyOrBlockingRepliesShowAMessageOrTheUpdateDialog() {
        // createTempFile reserves a unique name; deleting that file and making a directory in its
        // place gives an empty data directory.
        val dir = File.createTempFile("backend", "").apply { delete(); mkdirs() }
        startBackend(dir)
        // No data file: the stand-in answers 500.
        val error = open { it.binding!!.message.text.isNotEmpty() }.binding!!.message.text.toString()
        assertEquals(app.getString(R.string.vpn_servers_error), error)

        val locations = File(dir, "locations.json")
        // The same directory stays served, so rewriting locations.json changes the reply the next
        // open gets; an empty data array must give the empty message.
        locations.writeText("""{"statusCode":200,"data":[]}""")
        val empty = open { it.binding!!.message.text.isNotEmpty() }.binding!!.message.text.toString()
        assertEquals(app.getString(R.string.vpn_servers_empty), empty)

        locations.writeText("""{"statusCode":200,"isBlocked":true,"message":"Update now"}""")
        // A blocked reply must bring up an AlertDialog whose positive button starts a VIEW intent
        // and finishes the screen.
        val blocked = open { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("android.intent.action.VIEW", shadowOf(blocked).nextStartedActivity.action)
        assertTrue(blocked.isFinishing)
    }
}
