package executor

import android.content.Context
import androidx.profileinstaller.ProfileInstaller
import java.util.concurrent.Executors

/**
 * Profile installation steps for a context: kind 1 moves the work to a background thread, any
 * other kind writes the app's baseline profile there.
 */
class ContextRunnable(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            val executor = Executors.newSingleThreadExecutor()
            executor.execute(ContextRunnable(context, 0))
            executor.shutdown()
        } else {
            ProfileInstaller.writeProfile(context)
        }
    }
}
