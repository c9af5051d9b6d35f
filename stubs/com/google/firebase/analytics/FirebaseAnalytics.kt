// Stand-in for Firebase Analytics (com.google.firebase.analytics): logEvent records each event and its
// parameters in this process (readable through [events]) instead of sending them to Google's servers.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    /** Every event logged so far, oldest first: its name and a copy of its parameters. */
    val events: MutableList<Pair<String, Bundle>> = java.util.Collections.synchronizedList(mutableListOf())

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to Bundle(params ?: Bundle.EMPTY))
    }

    companion object {
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
