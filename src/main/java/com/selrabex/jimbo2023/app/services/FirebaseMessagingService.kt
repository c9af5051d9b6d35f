/*
 * Turns each incoming FCM data message into a notification and saves every refreshed token to
 * AppPreferences.FCM_TOKEN. Tapping the notification fires an ACTION_VIEW intent for the payload's
 * "link" value, restricted to the Play Store package. A message with an empty data map produces
 * nothing. Any exception while building or posting is caught and handed to ErrorLogger, so a bad
 * message never posts a notification.
 */
package com.selrabex.jimbo2023.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.selrabex.jimbo2023.R

import prefs.AppPreferences

import logging.ErrorLogger

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    private var TAG = "FCM"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            if (remoteMessage.data.isNotEmpty()) {
                Log.e(TAG, "Message data payload: " + remoteMessage.data)
                val appLink = remoteMessage.data["link"]
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(appLink)
                intent.setPackage("com.android.vending")
                // If the payload has no "link" key, this !! throws at the latest, and the catch
                // below logs it before anything is posted.
                Log.e("fcm link", appLink!!)
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val notificationBuilder = NotificationCompat.Builder(
                    this, "push_notification_channel"
                )
                    .setSmallIcon(R.drawable.ic_push_notif)
                    .setContentTitle(getString(R.string.notification_message_title))
                    .setContentText("Click to open in Google Play")
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Notification channels exist only from Android O onward. Creating a channel whose
                // id already exists leaves it in place, so calling this on every message is
                // harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        "push_notification_channel", "Push notifications", NotificationManager.IMPORTANCE_DEFAULT
                    )
                    notificationManager.createNotificationChannel(channel)
                }
                // The millisecond clock cut to an Int gives each message its own id, so a new
                // notification does not replace an earlier one unless both arrive in the same
                // millisecond.
                val notificationId = System.currentTimeMillis().toInt()
                val notification = notificationBuilder.build()
                notificationManager.notify(notificationId, notification)
            }
        } catch (e: Exception) {
            ErrorLogger.log("FirebaseMessagingService", "onMessageReceived", e, "")
        }
    }

    override fun onNewToken(token: String) {
        Log.e("onNewToken", "Refreshed token received")
        AppPreferences.FCM_TOKEN.string = token
        Log.e("onNewToken", "Refreshed token saved in sharedpref")
    }
}
