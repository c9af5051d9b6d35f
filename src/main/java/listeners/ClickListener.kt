package listeners

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import logging.ErrorLogger
import prefs.AppPreferences

/** kind 2: the privacy screen's link text opens the privacy policy page (POLICY_LINK) in a browser. */
class ClickListener(private val activity: AppCompatActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind != 2) return
        val link = AppPreferences.POLICY_LINK.getString() ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.log("ClickListener", "openPolicy", e, link)
        }
    }
}
