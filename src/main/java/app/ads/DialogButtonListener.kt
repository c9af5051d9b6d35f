package app.ads

import android.app.Dialog
import android.view.View
import prefs.AppPreferences

/**
 * Dialog buttons that only close their dialog: 0 and 1 ("stay" on the connecting screen's exit
 * dialog), 2 (cancel of the disconnecting screen's exit dialog); 3, 4, 7 and 8 ("later" of the
 * update dialog and its reminder) also record LAST_UPDATE_TIME, so the reminder waits two days.
 */
class DialogButtonListener(private val dialog: Dialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        if (kind >= 3) AppPreferences.LAST_UPDATE_TIME.setLong(System.currentTimeMillis())
    }
}
