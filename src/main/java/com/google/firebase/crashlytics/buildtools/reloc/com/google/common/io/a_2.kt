package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.io

import android.app.NotificationChannel
import channels.NotificationChannels

/** Hands over the push channel that NotificationChannels.prepare() made. */
object a_2 {
    fun b(): NotificationChannel = checkNotNull(NotificationChannels.prepared) { "NotificationChannels.prepare() not called" }
}
