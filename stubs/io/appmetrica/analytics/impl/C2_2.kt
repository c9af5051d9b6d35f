// Stand-in for AppMetrica's C2 (minified name): its UsageStatsManager query, run by e2.
package io.appmetrica.analytics.impl

import android.app.usage.UsageStatsManager

object C2_2 {
    fun c(reader: e2_2, usageStatsManager: UsageStatsManager): Any? = reader.standbyBucket(usageStatsManager)
}
