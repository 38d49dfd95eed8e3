/*
 * Holds the tracking settings and derives, through effective, the location settings actually
 * requested from a provider.
 */
package com.eltetro.traccar.engine

data class Config(
    val serverUrl: String,
    val deviceId: String,
    val location: LocationConfig = LocationConfig(),
    val wakeLock: Boolean = false,
    val buffer: Boolean = true,
    val preferPlatformProviders: Boolean = false,
    val notification: NotificationConfig = NotificationConfig(),
    val headers: Map<String, String> = emptyMap(),
) {
    constructor(serverUrl: String, deviceId: String) : this(serverUrl, deviceId, LocationConfig())
}

/**
 * HIGHEST accuracy zeroes both intervals, and a distance threshold above zero zeroes only the
 * regular interval, so the fastest interval and the distance keep throttling updates.
 */
internal val LocationConfig.effective: LocationConfig
    get() = when {
        accuracy == Accuracy.HIGHEST ->
            copy(intervalMillis = 0, fastestIntervalMillis = 0)
        distanceMeters > 0 -> copy(intervalMillis = 0)
        else -> this
    }
