package com.eltetro.traccar.engine

/** Location request settings; see LocationConfig.effective for how they combine. */
data class LocationConfig(
    val accuracy: Accuracy = Accuracy.HIGH,
    val intervalMillis: Long = 10_000,
    val distanceMeters: Int = 0,
    val fastestIntervalMillis: Long = 5_000,
    val buffer: Boolean = true,
)
