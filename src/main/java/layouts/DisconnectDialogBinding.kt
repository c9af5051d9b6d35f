package layouts

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.selrabex.jimbo2023.R

/**
 * One binding for three dialogs of the main screen; what each view is depends on the layout:
 * - [inflateIntConLoadingDialog] (dialog_int_con_loading.xml): middleView the content, primaryView
 *   the title, secondaryView the message, statusView the progress bar, contentView the failure image.
 * - [inflateDisconnectDialog] (dialog_disconnect.xml): contentView the content, primaryView the
 *   disconnect button, secondaryView the cancel button, statusView the progress bar.
 * - [inflateUpdateDialog] (dialog_update.xml): contentView the content, statusView the message,
 *   middleView the update button, secondaryView the later button, primaryView the cancel button.
 */
class DisconnectDialogBinding private constructor(
    val root: View,
    val contentView: View,
    val statusView: View,
    val primaryView: View,
    val secondaryView: View,
    val middleView: View?
) {
    companion object {
        fun inflateIntConLoadingDialog(inflater: LayoutInflater): DisconnectDialogBinding {
            val root = inflater.inflate(R.layout.dialog_int_con_loading, null, false)
            return DisconnectDialogBinding(
                root,
                ViewCompat.requireViewById(root, R.id.iv_failure),
                ViewCompat.requireViewById(root, R.id.progress_bar),
                ViewCompat.requireViewById(root, R.id.tv_title),
                ViewCompat.requireViewById(root, R.id.tv_message),
                root
            )
        }

        fun inflateDisconnectDialog(inflater: LayoutInflater): DisconnectDialogBinding {
            val root = inflater.inflate(R.layout.dialog_disconnect, null, false)
            return DisconnectDialogBinding(
                root, root,
                ViewCompat.requireViewById(root, R.id.progress_bar),
                ViewCompat.requireViewById(root, R.id.btn_disconnect),
                ViewCompat.requireViewById(root, R.id.btn_cancel),
                null
            )
        }

        fun inflateUpdateDialog(inflater: LayoutInflater): DisconnectDialogBinding {
            val root = inflater.inflate(R.layout.dialog_update, null, false)
            return DisconnectDialogBinding(
                root, root,
                ViewCompat.requireViewById(root, R.id.tv_message),
                ViewCompat.requireViewById(root, R.id.btn_cancel),
                ViewCompat.requireViewById(root, R.id.btn_later),
                ViewCompat.requireViewById(root, R.id.btn_update)
            )
        }
    }
}
