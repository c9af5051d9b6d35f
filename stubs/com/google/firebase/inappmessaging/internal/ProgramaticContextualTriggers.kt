// Stand-in for Firebase In-App Messaging's ProgramaticContextualTriggers: events the app triggers by
// code go to the one listener set.
package com.google.firebase.inappmessaging.internal

class ProgramaticContextualTriggers {
    @Volatile
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun triggerEvent(eventName: String) {
        listener?.onEventTrigger(eventName)
    }

    interface Listener {
        fun onEventTrigger(trigger: String)
    }
}
