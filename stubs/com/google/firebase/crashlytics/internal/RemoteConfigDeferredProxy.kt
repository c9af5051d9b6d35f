// Stand-in for Firebase Crashlytics' proxy of deferred Remote Config: once Remote Config is available,
// Crashlytics' listener subscribes to its "firebase" rollouts.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class RemoteConfigDeferredProxy {
    /** What the Remote Config provider gives: where rollouts subscribers register. */
    fun interface RolloutsInterop {
        fun registerRolloutsStateSubscriber(namespace: String, subscriber: CrashlyticsRemoteConfigListener)
    }

    companion object {
        fun a(listener: CrashlyticsRemoteConfigListener, provider: Provider<Any?>) {
            (provider.get() as RolloutsInterop).registerRolloutsStateSubscriber("firebase", listener)
        }
    }
}
