// Stand-in for AppMetrica's X5 (minified name): a task held back until the activation barrier is passed.
package io.appmetrica.analytics.impl

class X5(private val task: Runnable) {
    companion object {
        fun a(x5: X5) {
            x5.task.run()
        }
    }
}
