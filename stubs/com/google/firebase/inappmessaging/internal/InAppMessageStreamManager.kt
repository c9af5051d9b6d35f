// Stand-in for Firebase In-App Messaging's InAppMessageStreamManager: which campaigns an event triggers.
package com.google.firebase.inappmessaging.internal

import campaign.CampaignContent

object InAppMessageStreamManager {
    fun j(event: String, content: CampaignContent): Boolean = event in content.triggeringEvents
}
