package disconnecting

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.selrabex.jimbo2023.R

/** View binding of R.layout.activity_disconnecting (the disconnecting screen). */
class ActivityDisconnectingBinding private constructor(
    val root: LinearLayout,
    val closeButton: ImageView,
    val progressBar: ProgressBar,
    val messageText: TextView,
    val container: FrameLayout,
    val disconnectButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityDisconnectingBinding {
            val root = inflater.inflate(R.layout.activity_disconnecting, null, false) as LinearLayout
            return ActivityDisconnectingBinding(
                root,
                root.findViewById(R.id.disconnecting_close_button),
                root.findViewById(R.id.disconnecting_progress),
                root.findViewById(R.id.disconnecting_message),
                root.findViewById(R.id.disconnecting_ad_container),
                root.findViewById(R.id.disconnecting_button)
            )
        }
    }
}
