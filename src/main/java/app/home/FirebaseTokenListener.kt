package app.home

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import kotlinx.coroutines.launch

/**
 * Two roles on the main screen: the result of the VPN consent screen (granted starts the
 * service, refused turns the UI back to disconnected), and the completion of the FCM token
 * request, whose token is handed on to FcmTokenSender.
 */
class FirebaseTokenListener(private val activity: MainActivity) :
    ActivityResultCallback<ActivityResult>, OnCompleteListener<String?> {

    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            activity.startV2Ray()
        } else {
            activity.changeUiStateToDisConnected()
        }
    }

    override fun onComplete(task: Task<String?>) {
        if (!task.isSuccessful) return
        val token = task.result ?: return
        activity.lifecycleScope.launch { FcmTokenSender(activity, task, token).sendFcmTokenToServer() }
    }
}
