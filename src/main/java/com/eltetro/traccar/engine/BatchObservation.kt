package com.eltetro.traccar.engine

/** A sample as submitted in a batch upload. */
internal data class BatchObservation(
    val id: String,
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
)
