// Stand-in for Firebase Crashlytics' proxy of its deferred native-crash component.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider
import java.util.concurrent.atomic.AtomicReference

class CrashlyticsNativeComponentDeferredProxy {
    /** The native component, once its provider has delivered it. */
    val availableNativeComponent = AtomicReference<Any?>()

    companion object {
        fun b(proxy: CrashlyticsNativeComponentDeferredProxy, provider: Provider<Any?>) {
            proxy.availableNativeComponent.set(provider.get())
        }
    }
}
