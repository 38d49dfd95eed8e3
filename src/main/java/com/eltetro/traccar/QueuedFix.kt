package com.eltetro.traccar

import org.json.JSONObject

// A queued fix awaiting delivery.
data class QueuedFix(val id: Long, val payload: JSONObject)
