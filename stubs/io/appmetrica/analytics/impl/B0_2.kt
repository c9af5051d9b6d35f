// Stand-in for AppMetrica's B0 (minified name): the plugin reporter; reported plugin errors are kept in order.
package io.appmetrica.analytics.impl

import io.appmetrica.analytics.plugins.PluginErrorDetails
import java.util.concurrent.CopyOnWriteArrayList

class B0_2 {
    val reportedErrors = CopyOnWriteArrayList<PluginErrorDetails>()

    companion object {
        fun a(reporter: B0_2, details: PluginErrorDetails) {
            reporter.reportedErrors.add(details)
        }
    }
}
