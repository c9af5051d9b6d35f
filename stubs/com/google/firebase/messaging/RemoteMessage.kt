// Stand-in for Firebase Messaging's RemoteMessage: a push message whose data payload is the string
// extras of the delivering Intent, less FCM's own keys.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle?) {
    val data: Map<String, String> = bundle?.keySet().orEmpty()
        .filter { !it.startsWith("google.") && !it.startsWith("gcm.") && it !in RESERVED }
        .mapNotNull { key -> bundle?.getString(key)?.let { key to it } }
        .toMap()

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
