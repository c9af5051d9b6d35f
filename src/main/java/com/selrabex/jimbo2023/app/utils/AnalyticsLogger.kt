package com.selrabex.jimbo2023.app.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import core.AppContext

/** The app's analytics helpers: ad and app events go to Firebase Analytics. */
object AnalyticsLogger {
    /** Logs the event [name] with its parameters (label, detail). */
    @JvmStatic
    fun logEvent(name: String, params: Bundle?) {
        FirebaseAnalytics.getInstance(AppContext.get()).logEvent(name, params)
    }

    /** Starts an ad error text: domainLabel + domain + codeLabel + code + messageLabel; the caller appends the message. */
    @JvmStatic
    fun adErrorText(domainLabel: String, domain: String?, codeLabel: String, code: Int, messageLabel: String): StringBuilder =
        StringBuilder().append(domainLabel).append(domain).append(codeLabel).append(code).append(messageLabel)
}
