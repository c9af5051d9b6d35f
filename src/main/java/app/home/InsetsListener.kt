package app.home

import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * kind 0: the result of the notification permission request; kind 1: pads the main screen's
 * drawer by the system bars, since the window is drawn edge to edge.
 */
class InsetsListener(private val kind: Int) : ActivityResultCallback<Boolean>, OnApplyWindowInsetsListener {

    override fun onActivityResult(result: Boolean) {
        Log.d("NotificationPermission", if (result) "granted" else "denied")
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        if (kind == 1) {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        }
        return insets
    }
}
