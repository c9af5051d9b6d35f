/*
 * Inflates the VPN permission dialog and looks up its two buttons when constructed; a missing id
 * throws at inflate.
 */
package dialogbinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R

/** Views of the VPN permission dialog, res/layout/dialog_vpn_permission.xml. */
class DialogVpnPermissionBinding private constructor(val root: LinearLayout) {
    /**
     * The same object as root.
     */
    val contentLayout: LinearLayout = root
    val confirmButton: Button = ViewCompat.requireViewById(root, R.id.btn_confirm)
    val cancelButton: Button = ViewCompat.requireViewById(root, R.id.btn_cancel)

    companion object {
        fun inflate(inflater: LayoutInflater): DialogVpnPermissionBinding =
            DialogVpnPermissionBinding(inflater.inflate(R.layout.dialog_vpn_permission, null, false) as LinearLayout)
    }
}
