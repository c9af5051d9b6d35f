// Stand-in for Firebase In-App Messaging's AnalyticsEventsManager: keeps the analytics event names
// that trigger the fetched campaigns.
package com.google.firebase.inappmessaging.internal

import fetch.CampaignsResponse

class AnalyticsEventsManager {
    @Volatile
    var eventNames: Set<String> = emptySet()
        private set

    fun updateContextualTriggers(response: CampaignsResponse) {
        eventNames = response.messages.flatMap { it.triggeringEvents }.toSet()
    }
}
