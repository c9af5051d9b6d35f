package app.home

import android.widget.Toast
import com.selrabex.jimbo2023.app.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import finder.ServerFinder
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import prefs.AppPreferences
import storage.AppDataStore

/**
 * Runs the auto-connect server search in the activity's scope and takes over the search dialog:
 * the best server is selected and connected; none answering shows the connection error.
 */
class ServerSearchCoroutine(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.serverFinding = true
        activity.pingCancelled = false
        AppPreferences.SERVER_FIND.setBoolean(true)
        (activity.updateDialogBinding?.titleView as TextViewRegular?)?.text = activity.getText(R.string.server_find_title)
        val best = ServerFinder.search(activity.provideViewModel()) { activity.pingCancelled || !activity.serverFinding }
        if (activity.pingCancelled || !activity.serverFinding) return
        activity.serverFinding = false
        AppPreferences.SERVER_FIND.setBoolean(false)
        activity.updateDialog?.dismiss()
        if (best == null) {
            Toast.makeText(activity, activity.getString(R.string.internet_error), Toast.LENGTH_LONG).show()
            return
        }
        AppDataStore.setSelectedServer(best.guid)
        activity.changeUiStateToConnecting()
    }
}
