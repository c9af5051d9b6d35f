// Stand-in for AppMetrica's ActivationBarrierCallback: told when the activation barrier's wait is over.
package io.appmetrica.analytics.coreapi.internal.servicecomponents

interface ActivationBarrierCallback {
    fun onWaitFinished()
}
