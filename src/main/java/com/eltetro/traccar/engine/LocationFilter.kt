package com.eltetro.traccar.engine

import android.location.Location

/**
 * Passes a position while the state is enabled when it is the first one, or at least the
 * effective interval or distance past the last accepted one; with both zero every fix passes.
 */
class LocationFilter(private val config: Config, private val stateStore: StateStore) : PositionProcessor {
    override suspend fun process(position: Position): Position? {
        val location = config.location.effective
        var accepted = false
        // Decided inside update, so concurrent positions are checked against each other.
        stateStore.update { state ->
            val last = state.lastAcceptedLocation
            accepted = state.enabled && (
                last == null ||
                    location.intervalMillis == 0L && location.distanceMeters == 0 ||
                    location.intervalMillis > 0 && position.time - last.time >= location.intervalMillis ||
                    location.distanceMeters > 0 && distance(last, position) >= location.distanceMeters
                )
            if (accepted) state.copy(lastAcceptedLocation = position) else state
        }
        return position.takeIf { accepted }
    }

    /**
     * Metres; a missing coordinate yields infinity, so such a position passes the distance rule.
     */
    private fun distance(a: Position, b: Position): Float {
        val results = FloatArray(1)
        Location.distanceBetween(
            a.latitude ?: return Float.POSITIVE_INFINITY,
            a.longitude ?: return Float.POSITIVE_INFINITY,
            b.latitude ?: return Float.POSITIVE_INFINITY,
            b.longitude ?: return Float.POSITIVE_INFINITY,
            results,
        )
        return results[0]
    }
}
