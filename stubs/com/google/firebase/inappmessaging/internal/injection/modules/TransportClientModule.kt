// Stand-in for Firebase In-App Messaging's TransportClientModule: engagement metrics bytes go out on
// the app's event transport.
package com.google.firebase.inappmessaging.internal.injection.modules

import runtime.TransportImpl

object TransportClientModule {
    fun a(transport: TransportImpl, logBytes: ByteArray) {
        transport.send(logBytes)
    }
}
