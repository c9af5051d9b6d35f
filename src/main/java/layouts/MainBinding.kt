/*
 * Inflates the main screen's DrawerLayout and resolves every view in field initializers. Two
 * nested bindings cover the included layouts, and each looks up its own views only inside its
 * subtree. Any missing id throws IllegalArgumentException from requireViewById while the binding
 * is being built, so inflate either returns a complete binding or fails.
 */
package layouts

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold

/** Views of the main screen, res/layout/activity_main.xml, with its two included layouts. */
class MainBinding private constructor(val drawerLayout: DrawerLayout) {
    val root: DrawerLayout = drawerLayout
    /**
     * The header's ids are searched only inside the menu_header view, not the whole drawer.
     */
    val menuHeader = MenuHeaderBinding(ViewCompat.requireViewById(drawerLayout, R.id.menu_header))
    /**
     * speed_layout must be a LinearLayoutCompat. The type is inferred from SpeedBinding's
     * parameter, so another view type fails with ClassCastException.
     */
    val speedLayout = SpeedBinding(ViewCompat.requireViewById(drawerLayout, R.id.speed_layout))
    val ivLogo: ImageView = ViewCompat.requireViewById(drawerLayout, R.id.iv_logo)
    val headerBadge: View = ViewCompat.requireViewById(drawerLayout, R.id.header_badge)
    val warningBackground: View = ViewCompat.requireViewById(drawerLayout, R.id.warning_background)
    val serverSelector: View = ViewCompat.requireViewById(drawerLayout, R.id.server_selector)
    val ivCountryFlag: ImageView = ViewCompat.requireViewById(drawerLayout, R.id.iv_country_flag)
    val tvServerName: TextView = ViewCompat.requireViewById(drawerLayout, R.id.tv_server_name)
    val tvServerLocation: TextView = ViewCompat.requireViewById(drawerLayout, R.id.tv_server_location)
    val serverSelectorIcon: ImageView = ViewCompat.requireViewById(drawerLayout, R.id.iv_server_selector)
    val ivConnectButton: ImageView = ViewCompat.requireViewById(drawerLayout, R.id.iv_connect_button)
    val ivConnecting: ImageView = ViewCompat.requireViewById(drawerLayout, R.id.iv_connecting)
    val tvConnectionStatus: TextView = ViewCompat.requireViewById(drawerLayout, R.id.tv_connection_status)
    val tvTimer: TextView = ViewCompat.requireViewById(drawerLayout, R.id.tv_timer)
    val rewardButton: View = ViewCompat.requireViewById(drawerLayout, R.id.reward_button)
    val rewardBackground: View = ViewCompat.requireViewById(drawerLayout, R.id.reward_background)
    val tvRewardTime: TextView = ViewCompat.requireViewById(drawerLayout, R.id.tv_reward_time)
    val tvVersion: TextView = ViewCompat.requireViewById(drawerLayout, R.id.tv_version)
    val loadingOverlay: View = ViewCompat.requireViewById(drawerLayout, R.id.loading_overlay)
    /**
     * The navigation menu's list; this binding sets neither its adapter nor its layout manager.
     */
    val rvMenu: RecyclerView = ViewCompat.requireViewById(drawerLayout, R.id.rv_menu)

    /** res/layout/layout_menu_header.xml */
    class MenuHeaderBinding(val root: View) {
        val ivMenuButton: ImageView = ViewCompat.requireViewById(root, R.id.iv_menu_button)
        val ivMenuBack: ImageView = ViewCompat.requireViewById(root, R.id.iv_menu_back)
    }

    /** res/layout/layout_speed.xml */
    class SpeedBinding(val speedContainer: LinearLayoutCompat) {
        /**
         * Both speed texts must be TextViewBold views inside speed_layout.
         */
        val tvDownloadSpeed: TextViewBold = ViewCompat.requireViewById(speedContainer, R.id.tv_download_speed)
        val tvUploadSpeed: TextViewBold = ViewCompat.requireViewById(speedContainer, R.id.tv_upload_speed)
    }

    companion object {
        /**
         * The layout's root must be a DrawerLayout or the cast fails. With no parent, the caller
         * attaches root itself.
         */
        fun inflate(inflater: LayoutInflater): MainBinding =
            MainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}
