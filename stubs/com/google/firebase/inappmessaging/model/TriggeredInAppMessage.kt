// Stand-in for Firebase In-App Messaging's TriggeredInAppMessage: a campaign's message and the event that triggered it.
package com.google.firebase.inappmessaging.model

class TriggeredInAppMessage(val campaignId: String, val triggeringEvent: String)
