/*
 * Holds the four views of the server list layout, found once by id so the activity reads them as
 * fields.
 */
package com.selrabex.jimbo2023.app.ui.servers

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.selrabex.jimbo2023.R

/** View binding of R.layout.vpn_servers (the server list screen). */
class VpnServersBinding private constructor(
    val root: LinearLayout,
    val progress: ProgressBar,
    val message: TextView,
    val list: LinearLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): VpnServersBinding {
            // Inflated with no parent, so the root's XML layout params are dropped; the cast
            // throws unless the root is a LinearLayout.
            val root = inflater.inflate(R.layout.vpn_servers, null, false) as LinearLayout
            return VpnServersBinding(
                root,
                root.findViewById(R.id.vpn_servers_progress),
                root.findViewById(R.id.vpn_servers_message),
                root.findViewById(R.id.vpn_servers_list)
            )
        }
    }
}
