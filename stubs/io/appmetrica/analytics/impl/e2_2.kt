// Stand-in for AppMetrica's e2 (minified name): reads the app's standby bucket from UsageStatsManager.
package io.appmetrica.analytics.impl

import android.app.usage.UsageStatsManager

class e2_2 {
    fun standbyBucket(usageStatsManager: UsageStatsManager): Int = usageStatsManager.appStandbyBucket
}
