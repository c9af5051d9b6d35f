// Stand-in for Firebase In-App Messaging's MetricsLoggerClient: the sink of encoded engagement metrics.
package com.google.firebase.inappmessaging.internal

class MetricsLoggerClient {
    interface EngagementMetricsLoggerInterface {
        fun logEvent(logBytes: ByteArray)
    }
}
