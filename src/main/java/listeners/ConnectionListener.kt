package listeners

import android.content.Context
import android.widget.Toast
import com.selrabex.jimbo2023.app.R

/** Receives network changes from ConnectivityReceiver; by default a lost network shows the internet error. */
interface ConnectionListener {
    fun onNetworkConnectionChanged(isConnected: Boolean) {
        val context = this as? Context ?: return
        if (!isConnected) Toast.makeText(context, context.getString(R.string.internet_error), Toast.LENGTH_LONG).show()
    }
}
