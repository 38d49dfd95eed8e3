package com.eltetro.traccar.engine

import android.location.Location
import androidx.core.location.LocationCompat
import kotlinx.coroutines.flow.Flow

/** Delivers location fixes from a provider. */
interface LocationSource {
    /**
     * Every fix the provider delivers while subscribed.
     */
    val positions: Flow<Position>

    /** Asks the provider for one new fix. */
    suspend fun currentLocation(): Position?

    /** The last known fix, possibly old. */
    suspend fun lastLocation(): Position?

    /** Removes and requests the updates again, when they are on. */
    suspend fun refreshSubscription()

    /**
     * A new fix, or null when none comes or its time is not fresh.
     */
    suspend fun fetchOnce(): Position? =
        currentLocation()?.takeIf { freshOneShotFix(it.time, System.currentTimeMillis()) }
}

/**
 * Optional fields are set only when the Location has them.
 */
internal fun Location.toPosition() = Position(
    latitude = latitude,
    longitude = longitude,
    accuracy = accuracy.takeIf { hasAccuracy() }?.toDouble(),
    time = time,
    altitude = altitude.takeIf { hasAltitude() },
    speed = speed.takeIf { hasSpeed() }?.toDouble(),
    speedAccuracy = if (LocationCompat.hasSpeedAccuracy(this)) LocationCompat.getSpeedAccuracyMetersPerSecond(this).toDouble() else null,
    bearing = bearing.takeIf { hasBearing() }?.toDouble(),
)
