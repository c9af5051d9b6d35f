// Stand-in for Firebase In-App Messaging's ProxyAnalyticsConnector: holds the analytics connector once
// its deferred provider delivers it.
package com.google.firebase.inappmessaging.internal

import com.google.firebase.inject.Provider

class ProxyAnalyticsConnector {
    @Volatile
    var connector: Any? = null
        private set

    companion object {
        fun a(proxy: ProxyAnalyticsConnector, provider: Provider<Any?>) {
            proxy.connector = provider.get()
        }
    }
}
