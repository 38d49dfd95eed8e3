package com.eltetro.traccar.engine

/** A captured position. */
data class Position(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Double? = null,
    val time: Long,
    val altitude: Double? = null,
    val speed: Double? = null,
    val speedAccuracy: Double? = null,
    val bearing: Double? = null,
    val battery: Int? = null,
    val charging: Boolean? = null,
    val alarm: String? = null,
    val heartbeat: Boolean = false,
    val motionUncertain: Boolean = false,
    val positionUncertain: Boolean = false,
    val motionReason: String? = null,
)
