package channels

import android.app.NotificationChannel
import android.app.NotificationManager

/** The channel push messages are posted on (Android 8+): prepare() makes it, ready to be created. */
object NotificationChannels {
    const val PUSH_CHANNEL_ID = "push_notification_channel"

    var prepared: NotificationChannel? = null
        private set

    fun prepare() {
        prepared = NotificationChannel(PUSH_CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT)
    }

    /** Hands over the push channel that prepare() made. */
    fun preparedChannel(): NotificationChannel = checkNotNull(prepared) { "NotificationChannels.prepare() not called" }
}
