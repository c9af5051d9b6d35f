// Stand-in for Firebase In-App Messaging's ProgrammaticContextualTriggerFlowableModule: the stream of
// programmatic triggers (Flowable.create over a buffering emitter fed by the triggers' listener).
package com.google.firebase.inappmessaging.internal.injection.modules

import app.ads.CallbackDispatcher
import com.google.firebase.inappmessaging.internal.ProgramaticContextualTriggers
import io.reactivex.rxjava3.core.FlowableEmitter

class ProgrammaticContextualTriggerFlowableModule(val triggers: ProgramaticContextualTriggers) {
    companion object {
        fun a(emitter: FlowableEmitter<String>, event: String) {
            emitter.onNext(event)
        }

        fun b(module: ProgrammaticContextualTriggerFlowableModule, emitter: FlowableEmitter<String>) {
            module.triggers.setListener(CallbackDispatcher(emitter, 0))
        }
    }
}
