/*
 * Inflates the disconnecting screen and passes its six views to the private constructor, so a
 * binding only exists once every view has been found.
 */
package disconnecting

import android.view.LayoutInflater
import android.view.View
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
            // Looks up an id and throws NullPointerException naming the missing resource. T is
            // inferred from the constructor parameter, so a view of another type fails with
            // ClassCastException at that argument.
            fun <T : View> v(id: Int): T = root.findViewById(id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
            return ActivityDisconnectingBinding(
                root,
                v(R.id.disconnecting_close_button),
                v(R.id.disconnecting_progress),
                v(R.id.disconnecting_message),
                v(R.id.disconnecting_ad_container),
                v(R.id.disconnecting_button)
            )
        }
    }
}
