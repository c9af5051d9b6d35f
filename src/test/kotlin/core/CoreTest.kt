/*
 * Runs App's process-wide pieces under Robolectric and checks them through what they leave behind:
 * the locale and drawables a built screen gets, bus delivery to the main screen and to a hand-made
 * observer, the preferences XML on disk, and the local broadcasts the app-open ad manager sends.
 * App.language and App.languageCode are static state that screens read when they are built, so
 * resetLanguage puts both back to "en" after every test. BusRegistry.bus is shared as well, and
 * the bus tests end the subscriptions they create, either by destroying the screen or by disposing
 * the observer.
 */
package core

import android.app.Activity
import android.app.QueuedWork
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.home.BusEventHandler
import app.model.ServerModelEntity
import com.android.internal.util.XmlUtils
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.privacy.PrivacyActivity
import disposables.DisposableHelper
import events.AdEvent
import events.BusRegistry
import events.ConnectionEvent
import events.ServerSelection
import observers.Disposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.AppPreferences
import java.io.File
import java.io.FileInputStream

/** Language, preference persistence, bus delivery, and the app-open ad manager of App. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Robolectric's application for this test class; the ad test casts it to App to reach
     * appOpenManager.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * JUnit runs this after every test, including one that fails, so the next test builds its
     * screens in English.
     */
    @After
    fun resetLanguage() {
        App.language = "en"
        App.languageCode = "en"
    }

    /** With App.language "fa" the screens' resources take that locale and the main screen the "fa" art. */
    @Test
    fun languageFaReachesActivityResources() {
        // Both fields are set before buildActivity, so the screens are created with the "fa"
        // values already in place.
        App.language = "fa"
        App.languageCode = "fa"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("fa", main.resources.configuration.locales[0].language)
        val art = main.mainBinding!!.ivConnectButton.drawable
        // createdFromResId names the resource the shadow drawable was loaded from, so this proves
        // the "fa" variant of the button art was picked, not merely that some image is shown.
        assertEquals(R.drawable.img_disconnectedbutton_fa, shadowOf(art).createdFromResId)
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertEquals("fa", privacy.resources.configuration.locales[0].language)
    }

    /** A server chosen elsewhere reaches the main screen over the bus; its subscription ends with the screen. */
    @Test
    fun busDeliversServerSelectionToMainScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The location name goes to tvServerName and this server's name to tvServerLocation, as
        // the asserts below check.
        val server = ServerModelEntity("Frankfurt 1", "40", 1, 0, "127.0.0.1", "127.0.0.1")
        // Delivery is synchronous here: the views are read straight after onNext, with no looper
        // idling.
        BusRegistry.bus.onNext(ServerSelection(LocationModel("Germany", "", "de", listOf(server)), 0))
        assertEquals("Germany", main.mainBinding!!.tvServerName.text.toString())
        assertEquals("Frankfurt 1", main.mainBinding!!.tvServerLocation.text.toString())
        controller.pause().stop().destroy()
        // passServerDataDisposable being disposed after destroy shows the screen ends its own bus
        // subscription, so later selections do not reach a dead screen.
        assertTrue(main.passServerDataDisposable.isDisposed())
    }

    /** Listeners get only their event type, a failing handler keeps its subscription, disposal stops it. */
    @Test
    fun busFiltersByTypeAndSurvivesFailingHandler() {
        val got = mutableListOf<Any?>()
        // The handler throws only on its first event, so a count of 2 shows the throw did not
        // cancel the subscription; the 9 is passed to BusEventHandler as it stands.
        val observer = Disposable(BusEventHandler(9) { got.add(it); if (got.size == 1) error("handler failed") })
        BusRegistry.listen(ConnectionEvent::class.java).subscribe(observer)
        // The AdEvent travels on the same bus, but listen(ConnectionEvent) filters it out.
        BusRegistry.bus.onNext(AdEvent())
        BusRegistry.bus.onNext(ConnectionEvent())
        BusRegistry.bus.onNext(ConnectionEvent())
        assertEquals(2, got.size)
        // dispose returns true because the observer was still live; the event sent after it is not
        // delivered, so the count stays at 2.
        assertTrue(DisposableHelper.dispose(observer))
        BusRegistry.bus.onNext(ConnectionEvent())
        assertEquals(2, got.size)
    }

    /** Values written through AppPreferences reach the preferences file, so the next process reads them. */
    @Test
    fun preferencesPersistToDiskAndUnsetKeysReadEmpty() {
        // Unset keys read as null, false and 0; this relies on the fresh preferences file
        // Robolectric gives each test.
        assertNull(AppPreferences.UPDATE_LINK.getString())
        assertFalse(AppPreferences.FORCE_UPDATE.boolean)
        assertEquals(0, AppPreferences.FORCE_LIMIT.int)
        AppPreferences.APP_LAUNCH_COUNT.setInt(3)
        AppPreferences.SMART_ACTIVE.boolean = true
        AppPreferences.APP_VERSION.float = 85.5f
        AppPreferences.LAST_UPDATE_TIME.setLong(42L)
        AppPreferences.SMART_SERVER.string = "{\"outbounds\":[]}"
        // waitToFinish blocks until pending SharedPreferences apply() writes are on disk; without
        // it the file read below could still lack the values.
        QueuedWork.waitToFinish()
        val file = File(app.dataDir, "shared_prefs/app_preferences.xml")
        // readMapXml parses the XML format SharedPreferences writes and returns boxed values, so
        // the asserts also check the stored types: Int 3, Boolean true, Float 85.5f, Long 42L.
        val saved = FileInputStream(file).use { XmlUtils.readMapXml(it) }
        assertEquals(3, saved["APP_LAUNCH_COUNT"])
        assertEquals(true, saved["SMART_ACTIVE"])
        assertEquals(85.5f, saved["APP_VERSION"])
        assertEquals(42L, saved["LAST_UPDATE_TIME"])
        assertEquals("{\"outbounds\":[]}", saved["SMART_SERVER"])
    }

    /** "admob-init" waits for a started screen; the app-open ad loads for its unit and is announced. */
    @Test
    fun appOpenAdLoadsAndIsAnnounced() {
        val actions = mutableListOf<String?>()
        // The ad manager reports its steps as local broadcasts on "perform_action" carrying an
        // "action" extra; this receiver records them in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                actions.add(intent.getStringExtra("action"))
            }
        }, IntentFilter("perform_action"))
        val manager = (app as App).appOpenManager!!
        AppPreferences.APP_OPEN_ACTIVE.boolean = true
        // With a blank unit the first fetch produces no ad, and only "admob-init" is announced.
        AppPreferences.APP_OPEN_AD_UNIT.string = " "
        // Started before fetchAd so a started screen exists; a plain Activity is enough.
        Robolectric.buildActivity(Activity::class.java).setup()
        manager.fetchAd()
        // Idling the main looper runs the callbacks posted by fetchAd; the loads and broadcasts
        // happen there, not inside the call.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.appOpenAd)
        assertEquals(listOf("admob-init"), actions)
        AppPreferences.APP_OPEN_AD_UNIT.string = "app-open-unit"
        manager.fetchAd()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(manager.appOpenAd)
        assertTrue(manager.loadTime > 0)
        // With a usable unit the second fetch stores the ad and a positive loadTime, and
        // "admob-init" is not sent again, so the list grows by exactly one entry.
        assertEquals(listOf("admob-init", "open-app-loaded"), actions)
    }
}
