package com.eltetro.traccar.engine

/** Upload receipt record for a single sample. */
internal data class UploadAckRecord(
    val ownerId: String,
    val assignmentKey: String,
    val deviceId: String,
    val sampleId: String,
    val pointId: String?,
    val capturedAt: Long?,
    val accepted: Boolean,
    val retryable: Boolean,
    val code: String,
    val reason: String?,
    val trust: String?,
    val trustReason: String?,
)
