// Stand-in for Firebase Sessions' SessionEvent: one session start.
package com.google.firebase.sessions

class SessionEvent(val eventType: String, val sessionId: String, val timestampUs: Long)
