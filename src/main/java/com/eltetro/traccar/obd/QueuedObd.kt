/*
 * Pairs a row's sampleId with its decrypted JSON payload, as built by ObdStore.batch.
 */
package com.eltetro.traccar.obd

import org.json.JSONObject

internal data class QueuedObd(val id: String, val payload: JSONObject)
