package com.eltetro.traccar.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GpsRulesTest {
    // About 1.35e-4 degrees of latitude is 15 m.
    private fun fix(t: Long, north: Double = 0.0, speed: Double? = 0.0, speedAccuracy: Double? = null, accuracy: Double? = 5.0) =
        Position(latitude = 45.0 + north / 111_195, longitude = 7.0, accuracy = accuracy, time = t, speed = speed, speedAccuracy = speedAccuracy)

    @Test
    fun inaccurateFixesLoseSpeedWithoutTouchingHistory() {
        val f = GpsMotionFilter()
        for (accuracy in listOf(null, 50.5, Double.NaN)) {
            val out = f.process(fix(5_000, speed = 1.0, accuracy = accuracy))
            assertEquals("LOW_ACCURACY", out.motionReason)
            assertTrue(out.positionUncertain && out.motionUncertain && out.speed == null)
        }
        val moderate = f.process(fix(1_000, speed = 1.0, accuracy = 30.0))
        assertEquals("ACCURACY_MODERATE", moderate.motionReason)
        assertFalse(moderate.motionUncertain)
        // The low-accuracy fix at 5 s left no history, so an earlier fix is still processed.
        assertEquals(0.0, f.process(fix(2_000, speed = 1.0, speedAccuracy = 1.5)).speed)
    }

    @Test
    fun impossibleOrNegativeSpeedIsDropped() {
        val f = GpsMotionFilter()
        for (speed in listOf(83.4, Double.NaN, Double.POSITIVE_INFINITY)) {
            val out = f.process(fix(1_000, speed = speed))
            assertEquals("IMPOSSIBLE_SPEED", out.motionReason)
            assertTrue(out.motionUncertain && out.speed == null)
        }
        val negative = f.process(fix(1_000, speed = -1.0))
        assertEquals("INVALID_SPEED", negative.motionReason)
        assertFalse(negative.motionUncertain)
        assertEquals(83.0, f.process(fix(2_000, speed = 83.0)).speed)
    }

    @Test
    fun smallLoopReportingMotionIsMultipath() {
        // Five fixes over 8 s bouncing 15 m back and forth at a reported 5 m/s: path 60 m, direct 0.
        fun run(speedAccuracy: Double?, bounce: Double = 15.0) = GpsMotionFilter().let { f ->
            (0..4).map { f.process(fix(it * 2_000L, north = if (it % 2 == 0) 0.0 else bounce, speed = 5.0, speedAccuracy = speedAccuracy, accuracy = 10.0)) }
        }
        val unreliable = run(null)
        assertNull(unreliable[3].motionReason)
        assertEquals("MULTIPATH_LOOP", unreliable[4].motionReason)
        assertTrue(unreliable[4].motionUncertain && unreliable[4].speed == null)
        // Trusted speeds (0.3 <= 10% of 5 m/s) are believed.
        assertEquals(5.0, run(0.3)[4].speed)
        // A 25 m bounce leaves the 20 m bound (accuracy 10 doubled), so it is not a loop.
        assertEquals(5.0, run(null, 25.0)[4].speed)
    }

    @Test
    fun slowSpeedSnapsToZeroWithinItsAccuracy() {
        val f = GpsMotionFilter()
        assertEquals(0.0, f.process(fix(1_000, speed = 1.0, speedAccuracy = 1.0)).speed)
        assertEquals(1.0, f.process(fix(2_000, speed = 1.0, speedAccuracy = 0.5)).speed)
        // Above 5 km/h the speed is kept unless its accuracy is at least the speed.
        val doubtful = f.process(fix(3_000, speed = 2.0, speedAccuracy = 2.0))
        assertEquals("SPEED_ACCURACY_LOW", doubtful.motionReason)
        assertNull(doubtful.speed)
    }

    @Test
    fun slowSpeedWithoutAccuracySnapsAfterFiveSecondsAtAnchor() {
        val f = GpsMotionFilter()
        assertEquals(1.0, f.process(fix(0, speed = 1.0)).speed)
        assertEquals(1.0, f.process(fix(4_999, north = 3.0, speed = 1.0)).speed)
        assertEquals(0.0, f.process(fix(5_000, north = 3.0, speed = 1.0)).speed)
        // Drifting more than 4 m (half of accuracy 5, clamped to 4..8) moves the anchor.
        assertEquals(1.0, f.process(fix(6_000, north = 9.0, speed = 1.0)).speed)
        assertEquals(0.0, f.process(fix(11_000, north = 9.0, speed = 1.0)).speed)
        // A fix without speed drops the anchor.
        f.process(fix(12_000, north = 9.0, speed = null))
        assertEquals(1.0, f.process(fix(13_000, north = 9.0, speed = 1.0)).speed)
        // An anchor older than 120 s has expired.
        f.process(fix(20_000, north = 9.0, speed = 1.0))
        assertEquals(1.0, f.process(fix(141_000, north = 9.0, speed = 1.0)).speed)
    }

    @Test
    fun stopIsRecordedAfterTwelveSecondsThenEveryTenAndStartIsRecorded() {
        val c = GpsRecordingCadence()
        val recorded = (1..27).filter { s -> c.record(fix(s * 1_000L, speed = if (s >= 25) 5.0 else 0.0)) }
        // 1..12 are not yet stopped, 13 is the stop, 23 the next stopped fix 10 s later, 25 the start.
        assertEquals((1..13).toList() + listOf(23, 25, 26, 27), recorded)
        // Drifting beyond 12 m from the anchor is movement, and so recorded.
        val d = GpsRecordingCadence()
        val drift = (1..15).filter { s -> d.record(fix(s * 1_000L, north = if (s == 15) 13.0 else 0.0)) }
        assertEquals((1..13).toList() + 15, drift)
    }

    @Test
    fun uncertainRunRecordsFirstFixThenEveryTenSeconds() {
        val c = GpsRecordingCadence()
        val uncertain = fix(0).copy(positionUncertain = true)
        val motionOnly = fix(0, speed = 5.0).copy(motionUncertain = true)
        val seq = (1..11).map { uncertain.copy(time = it * 1_000L) } +
            fix(12_000, speed = 5.0) + motionOnly.copy(time = 13_000) + motionOnly.copy(time = 14_000)
        assertEquals(listOf(1_000L, 11_000L, 12_000L, 13_000L), seq.filter { c.record(it) }.map { it.time })
        // Duplicate or older timestamps are always recorded and change nothing.
        assertTrue(c.record(motionOnly.copy(time = 14_000)))
        assertFalse(c.record(motionOnly.copy(time = 15_000)))
    }

    @Test
    fun providerGateCountsRealTogglesAndRejectsFixesBeforeEnable() {
        val g = GpsProviderGate(initiallyEnabled = true, startedAt = 100)
        assertFalse(g.update(true, 200))
        assertEquals(0L, g.version)
        assertTrue(g.update(false, 300))
        assertFalse(g.accepts(400))
        assertTrue(g.update(true, 500))
        assertEquals(2L, g.version)
        assertFalse(g.accepts(499))
        assertTrue(g.accepts(500))
    }

    @Test
    fun oneShotFixIsFreshUpToTenSecondsAheadOrFifteenOld() {
        val now = 100_000L
        assertEquals(listOf(false, true, true, false), listOf(10_001L, 10_000L, -15_000L, -15_001L).map { freshOneShotFix(now + it, now) })
    }
}
