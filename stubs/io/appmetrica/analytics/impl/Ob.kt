// Stand-in for AppMetrica's Ob (minified name): holds the latest startup parameters it is given.
package io.appmetrica.analytics.impl

class Ob {
    @Volatile
    var parameters: P_2? = null
        private set

    companion object {
        fun a(ob: Ob, parameters: P_2) {
            ob.parameters = parameters
        }
    }
}
