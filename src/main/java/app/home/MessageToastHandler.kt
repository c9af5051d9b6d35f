package app.home

import android.widget.Toast
import core.AppContext

/** Shows the main screen's view-model messages (the server test summary) as they arrive. */
class MessageToastHandler : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (value is String && value.isNotEmpty()) {
            Toast.makeText(AppContext.getContext(), value, Toast.LENGTH_SHORT).show()
        }
    }
}
