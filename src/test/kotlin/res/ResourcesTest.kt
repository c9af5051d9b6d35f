/*
 * Checks under Robolectric that the app's layouts, view bindings and resource ids agree with one
 * another. One test inflates every layout source file by name and then asks each binding for a
 * view. Another starts the privacy and second splash screens and compares their bindings and
 * literal ids with the window and with R. The last starts each main screen against a local test
 * backend. All inflation goes through the inflater property, which wraps the application in an
 * AppCompat theme.
 */
package res

import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import backend.startTestBackend
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.privacy.PrivacyActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * A fresh themed wrapper is built on every read. AppCompat widgets refuse to inflate without
     * an AppCompat theme, so the bare application context would not do.
     */
    private val inflater: LayoutInflater
        get() = LayoutInflater.from(
            ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)
        )

    @Test
    fun everyLayoutInflatesAndEveryBindingFindsItsViews() {
        val context = RuntimeEnvironment.getApplication()
        // Reads layout file names from the source tree, relative to the working directory. list()
        // returns null when the directory is absent, so the !! fails the test instead of letting
        // it pass with zero layouts.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        assertTrue(names.size >= 19)
        for (name in names) {
            // getIdentifier returns 0 for a name with no compiled layout, and the next assertion
            // reports that with the file name as its message.
            val id = context.resources.getIdentifier(name, "layout", context.packageName)
            assertTrue(name, id != 0)
            // Inflating with a null root and attachToRoot false returns the layout's own root
            // view, so every layout is built standalone.
            assertNotNull(name, inflater.inflate(id, null, false))
        }
        // The bindings inflate their layouts and look their views up; a missing one would throw.
        val found = listOf(
            viewbinding.ActivitySplashBinding.inflate(inflater).progressText,
            dialogbinding.DialogVpnPermissionBinding.inflate(inflater).confirmButton,
            views.DialogCancelBinding.inflate(inflater).btnCancelConnection,
            dialogs.ExitDialogBinding.inflate(inflater).yesButton,
            app.dialogs.ExitDialogBinding.inflate(inflater).disconnectButton,
            bindings.ExitDialogBinding.inflateServerFind(inflater).actionView as ImageView,
            bindings.ExitDialogBinding.inflateRateUs(inflater).footerView as ConstraintLayout,
            layouts.DisconnectDialogBinding.inflateIntConLoadingDialog(inflater).middleView as ConstraintLayout,
            layouts.DisconnectDialogBinding.inflateDisconnectDialog(inflater).secondaryView,
            layouts.DisconnectDialogBinding.inflateUpdateDialog(inflater).middleView!!,
            databinding.RIntDisLoadingDialogBinding.inflate(inflater).dialogContainer
        )
        // The count only confirms the list was built; the real checks are that no inflate or view
        // lookup threw and that every cast above held.
        assertEquals(11, found.size)
        val reward = rewardviews.DialogRewardBinding.inflate(inflater)
        // The literal id must produce the same text as R.string.reward_ad_failed.
        reward.regularText.setText(2131951895)
        assertEquals(context.getString(R.string.reward_ad_failed), reward.regularText.text.toString())
        val connecting = databinding.ActivityConnectingBinding.inflate(inflater)
        connecting.statusText.text = context.getString(2131951695)
        assertEquals(context.getString(R.string.connecting), connecting.statusText.text.toString())
        val main = layouts.MainBinding.inflate(inflater)
        main.speedLayout.tvDownloadSpeed.text = "1 KB/s"
        main.menuHeader.ivMenuButton.performClick()
        assertTrue(main.rvMenu.parent === main.drawerLayout)
        assertNotNull(inflater.inflate(R.layout.ad_unified, null) as com.google.android.gms.ads.nativead.NativeAdView)
    }

    @Test
    fun privacyAndSecondSplashPassTheirMissingViewChecks() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // The activity's layout root is the first child of the framework content frame, and the
        // cast requires it to be a ConstraintLayout.
        val root = privacy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ConstraintLayout
        assertEquals(2131558435, R.layout.activity_privacy)
        assertTrue(root.findViewById<TextView>(2131361924).text.isNotEmpty())
        assertNotNull(root.findViewById<ImageView>(2131362151))

        val splash = Robolectric.buildActivity(SecondSplashActivity::class.java).setup().get()
        // Runs the work posted to the main looper during setup before the binding is compared with
        // the window's views.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2131558436, R.layout.activity_second_splash)
        // assertSame requires the binding's fields to be the very views in the activity window,
        // not views from a second inflation.
        assertSame(splash.binding.lottieView, splash.findViewById<LottieAnimationView>(2131362149))
        assertSame(splash.binding.rootView, splash.binding.clMain)
        assertSame(splash.binding.tvQuestion, splash.findViewById<TextView>(2131362439))
        // The animation SecondSplashActivity plays is a composition Lottie can parse.
        val composition = LottieCompositionFactory.fromAssetSync(splash, "second_splash_anim_gem.json")
        // fromAssetSync parses on the calling thread and returns a result holding either the
        // composition or the exception; a null exception means the JSON parsed.
        assertNull(composition.exception)
        assertEquals(60f, composition.value!!.durationFrames, 0.1f)
        // The literal ids of the rest of the code resolve to the resources they name.
        assertEquals(R.drawable.img_server3, 2131231590)
        assertEquals(com.selrabex.jimbo2023.app.R.string.msg_cancel_connecting, 2131951976)
        assertEquals(splash.getString(R.string.reward_ad_failed_title), splash.getString(2131951896))
    }

    @Test
    fun everyActivitySetsItsLayout() {
        // The backend starts before any screen so that requests made during setup can reach it; it
        // is stopped once, after the loop.
        val backend = startTestBackend()
        val screens = listOf(
            com.selrabex.jimbo2023.app.ui.splash.SplashActivity::class.java,
            com.selrabex.jimbo2023.app.ui.home.MainActivity::class.java,
            com.selrabex.jimbo2023.app.ui.servers.ServerActivity::class.java,
            com.selrabex.jimbo2023.app.ui.ConnectingActivity::class.java,
            com.selrabex.jimbo2023.app.ui.DisConnectingActivity::class.java
        )
        for (screen in screens) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(screen as Class<android.app.Activity>).setup().get()
            // setContentView puts exactly one child under the content frame, so a count of 1 shows
            // the screen set its layout; the class name is the failure message.
            assertEquals(screen.simpleName, 1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
        }
        backend.stop()
    }
}
