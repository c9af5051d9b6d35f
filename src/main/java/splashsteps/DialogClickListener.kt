package splashsteps

import android.app.Activity
import android.app.Dialog
import android.net.VpnService
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import prefs.AppPreferences

/**
 * The buttons of the splash's VPN permission dialog. Cancel (kind 1) drops the smart server and
 * finishes the splash normally; confirm (kind 0) asks Android for the VPN permission and, once it is
 * granted, loads the smart server.
 */
class DialogClickListener(
    private val dialog: Dialog,
    private val activity: SplashActivity,
    private val kind: Int,
) : View.OnClickListener, ActivityResultCallback<ActivityResult> {

    constructor(activity: SplashActivity, dialog: Dialog) : this(dialog, activity, 0)

    private var launcher: ActivityResultLauncher<android.content.Intent>? = null

    override fun onClick(v: View?) {
        dialog.dismiss()
        if (kind == 1) return skipSmart()
        val intent = VpnService.prepare(activity) ?: return activity.loadSmartServer()
        launcher = activity.activityResultRegistry
            .register("vpn_permission", ActivityResultContracts.StartActivityForResult(), this)
            .also { it.launch(intent) }
    }

    override fun onActivityResult(result: ActivityResult) {
        launcher?.unregister()
        if (result.resultCode == Activity.RESULT_OK) activity.loadSmartServer() else skipSmart()
    }

    private fun skipSmart() {
        AppPreferences.SMART_ACTIVE.setBoolean(false)
        activity.showFinalProgress()
    }
}
