package menu

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import com.selrabex.jimbo2023.app.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity

/**
 * The drawer menu's item clicks (kind 3, the menu of setupServerList): 0 finds and connects the
 * fastest server, 1 and 2 open the server list to pick a London or USA server, 3 shows the help.
 */
class MenuItemClickHandler(private val activity: MainActivity, private val kind: Int) : (View, Int) -> Unit {
    override fun invoke(view: View, position: Int) {
        if (kind != 3) return
        activity.mainBinding?.drawerLayout?.closeDrawer(GravityCompat.START)
        when (position) {
            0 -> {
                activity.changeUiStateToDisConnected()
                activity.showPingUpdateDialog()
                activity.retryCount = 1
                activity.cancelServerFind()
            }
            1, 2 -> {
                activity.resumeAfterStop = true
                activity.startActivity(Intent(activity, ServerActivity::class.java))
            }
            else -> AlertDialog.Builder(activity)
                .setTitle(R.string.server_help)
                .setMessage(R.string.main_server_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
