package app.ads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/** Registers the app's own receivers as not exported (the flag Android 13+ requires). */
object ReceiverCompat {
    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Registers on the application context, so the receiver outlives the screen that asked. */
    @JvmStatic
    fun registerForApp(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        register(context.applicationContext, receiver, filter)
    }
}
