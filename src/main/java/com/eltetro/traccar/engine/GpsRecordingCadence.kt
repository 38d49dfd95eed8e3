/*
 * Decides whether each filtered fix is recorded, thinning stopped or uncertain runs to one fix per
 * 10 s. It keeps the last fix, the time of the last recorded one, and an anchor where a standstill
 * began. A fix counts as stopped after 12 s stationary near the anchor.
 */
package com.eltetro.traccar.engine

import kotlin.math.abs
import kotlin.math.cos

internal class GpsRecordingCadence {
    private var recordedAt = 0L
    private var last: Position? = null
    private var anchor: Position? = null
    private var stopAt = 0L
    private var wasStopped = false
    private var wasUncertain = false

    fun record(p: Position): Boolean {
        val previous = last
        // Out-of-order or repeated timestamps are always recorded and leave the state untouched.
        if (previous?.let { p.time <= it.time } == true) return true
        last = p
        // Uncertain fixes record on the first of a run, then every 10 s, and they end any
        // standstill.
        if (p.positionUncertain || (p.motionUncertain && p.motionReason == null)) {
            val recordNow = !wasUncertain || p.time - recordedAt >= 10_000
            wasUncertain = true
            wasStopped = false
            stopAt = 0
            anchor = null
            if (recordNow) recordedAt = p.time
            return recordNow
        }
        val afterUncertain = wasUncertain
        wasUncertain = false
        val currentAnchor = anchor
        val speed = p.speed
        val accuracy = p.accuracy
        // Below 1 km/h with a fix within 12 m of the anchor (111195 m per degree)
        val stationary = speed != null && !p.motionUncertain && speed <= 1.0 / 3.6 && accuracy != null && accuracy <= 25 &&
            (currentAnchor == null || abs(p.latitude!! - currentAnchor.latitude!!) * 111_195 <= 12 &&
                abs(p.longitude!! - currentAnchor.longitude!!) * 111_195 * cos(p.latitude!! * Math.PI / 180) <= 12)
        if (!stationary || previous?.let { p.time - it.time > 30_000 } == true) {
            anchor = null
            stopAt = 0
        }
        if (stationary && anchor == null) {
            anchor = p
            stopAt = p.time
        }
        val stopped = stationary && p.time - stopAt >= 12_000
        // Moving fixes always record. For a standstill from 100 s, fixes record until 112 s, where
        // the switch to stopped records, and then the next one at 122 s.
        val record = afterUncertain || recordedAt == 0L || stopped != wasStopped || !stopped || p.time - recordedAt >= 10_000
        wasStopped = stopped
        if (record) recordedAt = p.time
        return record
    }

    fun reset() {
        last = null; anchor = null; recordedAt = 0L; stopAt = 0L; wasStopped = false; wasUncertain = false
    }
}
