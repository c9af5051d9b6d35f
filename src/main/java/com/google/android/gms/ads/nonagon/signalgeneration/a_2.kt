package com.google.android.gms.ads.nonagon.signalgeneration

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import core.AppContext

/** The app's analytics helpers: ad and app events go to Firebase Analytics. */
object a_2 {
    /** Logs the event [name] with its parameters (label, detail). */
    @JvmStatic
    fun w(name: String, params: Bundle?) {
        FirebaseAnalytics.getInstance(AppContext.get()).logEvent(name, params)
    }

    /** Starts an ad error text: a + domain + b + code + c; the caller appends the message. */
    @JvmStatic
    fun p(a: String, domain: String?, b: String, code: Int, c: String): StringBuilder =
        StringBuilder().append(a).append(domain).append(b).append(code).append(c)
}
