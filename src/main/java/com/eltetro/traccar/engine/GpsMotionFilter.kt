/*
 * Screens each fix for poor accuracy or impossible speed, flags multipath loops, and snaps
 * near-still speeds to zero. Nothing is discarded: flagged fixes come back as copies with speed
 * cleared, uncertainty flags and a reason. State is the last fix in order, a window of up to 16
 * fixes spanning at most 12 s, and an anchor for judging standstill; reset clears all three.
 */
package com.eltetro.traccar.engine

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

const val MAX_GPS_SPEED_KMH = 300.0

internal class GpsMotionFilter {
    private var anchor: Position? = null
    private var previous: Position? = null
    private val window = ArrayDeque<Position>()

    fun reset() {
        anchor = null
        previous = null
        window.clear()
    }

    fun process(position: Position): Position {
        // Accuracy that is missing, non-finite or outside 0 to 50 m returns early, before the
        // window, so such fixes never enter the history.
        val accuracy = position.accuracy
            ?.takeIf { it.isFinite() && it in 0.0..50.0 }
            ?: return position.copy(
                speed = null,
                positionUncertain = true,
                motionUncertain = true,
                motionReason = "LOW_ACCURACY",
            )
        // Speed is in metres per second here: the 300 km/h cap is about 83.3 m/s.
        position.speed?.let { if (!it.isFinite() || it > MAX_GPS_SPEED_KMH / 3.6) {
            return position.copy(speed = null, positionUncertain = true, motionUncertain = true, motionReason = "IMPOSSIBLE_SPEED")
        } }
        if ((position.speed ?: 0.0) < 0.0) return position.copy(speed = null, positionUncertain = true, motionUncertain = false, motionReason = "INVALID_SPEED")

        val last = previous
        if (last != null && position.time <= last.time) return position
        previous = position
        // A gap over 30 s starts a fresh window.
        if (last != null && position.time - last.time > 30_000) window.clear()
        window.addLast(position)
        while (window.size > 16 || window.size > 1 && position.time - window.first().time > 12_000) window.removeFirst()

        // Detect a fix wandering in a small loop while reporting motion (multipath reflections)
        val oldest = window.first()
        // Needs at least 5 fixes over 8 s. Example: path 40 m, direct 5 m, reported 45 m, all
        // within 20 m of the oldest, and one speed lacking an accuracy: 40 > 25 and 45 > 30, so it
        // is a loop.
        if (window.size >= 5 && position.time - oldest.time >= 8_000) {
            val direct = distance(oldest, position)
            val path = window.zipWithNext().sumOf { (a, b) -> distance(a, b) }
            val reported = window.zipWithNext().sumOf { (a, b) -> (b.speed ?: 0.0) * (b.time - a.time) / 1_000 }
            val speedsUnreliable = window.any { sample ->
                sample.speed == null || sample.speedAccuracy.let {
                    it == null || !it.isFinite() || it !in 0.0..max(0.15, sample.speed * 0.1)
                }
            }
            val boundedInTime = window.all { distance(oldest, it) <= max(20.0, accuracy * 2) }
            if (speedsUnreliable && boundedInTime && path > max(25.0, direct * 3) && reported > max(30.0, direct * 2))
                return position.copy(speed = null, positionUncertain = true, motionUncertain = true, motionReason = "MULTIPATH_LOOP")
        }
        if (accuracy > 25.0) return position.copy(speed = null, positionUncertain = true, motionUncertain = false, motionReason = "ACCURACY_MODERATE")
        val rawSpeed = position.speed ?: run {
            anchor = null
            return position
        }
        val speed = rawSpeed.takeIf { it.isFinite() && it >= 0.0 } ?: return position.copy(speed = null)
        if (speed * 3.6 > 5.0) {
            anchor = null
            val reported = position.speedAccuracy?.takeIf(Double::isFinite)
            return if (reported != null && reported >= speed)
                position.copy(speed = null, positionUncertain = true, motionUncertain = false, motionReason = "SPEED_ACCURACY_LOW")
            else position
        }

        // The anchor is kept unless older than 120 s or left by more than half the accuracy,
        // clamped to 4 to 8 m; accuracy 10 m gives a 5 m radius.
        val base = anchor?.takeIf { position.time - it.time <= 120_000 }
            ?.let { if (distance(it, position) > max(4.0, min(8.0, accuracy * 0.5))) position.also { moved -> anchor = moved } else it }
            ?: position.also { anchor = it }
        val speedAccuracy = position.speedAccuracy?.takeIf(Double::isFinite)
        // Speed snaps to zero when within its reported accuracy, or, with none reported, once the
        // fix has stayed near the anchor for 5 s.
        return if ((speedAccuracy != null && speedAccuracy >= 0 && speed <= speedAccuracy) ||
            (position.speedAccuracy == null && position.time - base.time >= 5_000)
        ) position.copy(speed = 0.0) else position
    }

    private fun distance(a: Position, b: Position): Double {
        val (lat1, lon1) = a.latitude?.let { lat -> a.longitude?.let { lon -> lat to lon } } ?: return Double.POSITIVE_INFINITY
        val (lat2, lon2) = b.latitude?.let { lat -> b.longitude?.let { lon -> lat to lon } } ?: return Double.POSITIVE_INFINITY
        // Flat approximation on a 6371 km sphere; a missing coordinate gives infinite distance,
        // which counts as far away.
        return 6_371_000 * hypot(Math.PI * (lat2 - lat1) / 180, Math.PI * (lon2 - lon1) / 180 * cos(Math.PI * (lat1 + lat2) / 360))
    }
}
