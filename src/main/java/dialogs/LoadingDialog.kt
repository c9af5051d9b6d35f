package dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window

/** A plain dialog without a title; the caller sets its content view and window look. */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
