// Stand-in for Firebase In-App Messaging: a triggered message is handed to the display, here a list of
// the messages shown, in order.
package com.google.firebase.inappmessaging

import com.google.firebase.inappmessaging.model.TriggeredInAppMessage
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseInAppMessaging {
    val displayed = CopyOnWriteArrayList<TriggeredInAppMessage>()

    companion object {
        fun a(fiam: FirebaseInAppMessaging, message: TriggeredInAppMessage) {
            fiam.displayed.add(message)
        }
    }
}
