// Stand-in for Firebase Sessions' EventGDTLogger: encodes a session event as JSON for its transport.
package com.google.firebase.sessions

import org.json.JSONObject

class EventGDTLogger {
    fun encode(event: SessionEvent): ByteArray = JSONObject()
        .put("event_type", event.eventType)
        .put("session_id", event.sessionId)
        .put("timestamp_us", event.timestampUs)
        .toString().toByteArray()

    companion object {
        fun a(logger: EventGDTLogger, event: SessionEvent): ByteArray = logger.encode(event)
    }
}
