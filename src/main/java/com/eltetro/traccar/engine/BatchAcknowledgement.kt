package com.eltetro.traccar.engine

/** The server's receipt for one sample of a batch upload. */
internal data class BatchAcknowledgement(
    val id: String,
    val accepted: Boolean,
    val timestamp: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val retryable: Boolean,
    val code: String,
    val pointId: String?,
    val trust: String?,
    val trustReason: String?,
    val reason: String?,
)
