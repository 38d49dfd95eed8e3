/*
 * Tests the pure ELM327 and OBD helpers against literal adapter replies. They cover choosing which
 * PIDs to poll, parsing a mode 01 reply from one or more ECUs, merging supported-PID bitmaps, and
 * decoding values. They also cover reading the protocol number and trouble codes, picking the
 * capture nearest before a time, and deciding when a Bluetooth prompt may start. Replies end with
 * the adapter's > prompt and may carry an echoed command, spaces or blank lines, which the parsers
 * ignore. A malformed, conflicting or error reply yields null rather than a partial result.
 */
package com.eltetro.traccar.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ObdRulesTest {
    @Test
    fun duePidsPicksMostOverdueFastAndSlow() {
        val fast1 = ObdPid(1, "a", 1, 1_000); val fast2 = ObdPid(2, "b", 1, 500)
        val slow1 = ObdPid(3, "c", 1); val slow2 = ObdPid(4, "d", 1, 10_000)
        val pids = listOf(fast1, fast2, slow1, slow2)
        // Unknown PIDs count as due at 0; ties go to the earlier PID.
        assertEquals(listOf(fast1, slow1), Elm327Protocol.duePids(pids, emptyMap(), 0))
        // At time 1_000, fast1 (read at 800, 1_000) is not due while fast2 (read at 300, 500) is;
        // slow1 was read at 1_001, so the unread slow2 is picked.
        assertEquals(listOf(fast2, slow2), Elm327Protocol.duePids(pids, mapOf(1 to 800L, 2 to 300L, 3 to 1_001L), 1_000))
        // Every PID last read after now leaves nothing due.
        assertEquals(emptyList<ObdPid>(), Elm327Protocol.duePids(pids, pids.associate { it.pid to 1_001L }, 1_000))
    }

    @Test
    fun responseCollapsesIdenticalEcusAndRejectsConflictsOrErrors() {
        // The echoed 010C line is skipped, and the 41 0C reply yields its two data bytes.
        assertEquals(listOf(0x1A, 0xF8), Elm327Protocol.response("010C\r41 0C 1A F8\r\r>", 0x0C, 2))
        assertEquals(listOf(0x1A, 0xF8), Elm327Protocol.response("410C1AF8\r410C1AF8\r>", 0x0C, 2))
        // Two ECUs giving different bytes conflict, so nothing is returned, while identical lines
        // as above collapse to one.
        assertNull(Elm327Protocol.response("410C1AF8\r410C1B00\r>", 0x0C, 2))
        // One data byte where two are expected is rejected.
        assertNull(Elm327Protocol.response("410C1A\r>", 0x0C, 2))
        assertNull(Elm327Protocol.response("410C1AF8\r?\r>", 0x0C, 2))
        assertNull(Elm327Protocol.response("NO DATA\r>", 0x0C, 2))
        assertNull(Elm327Protocol.response("410D1AF8\r>", 0x0C, 2))
    }

    @Test
    fun supportedMergesBitmapsFromBase() {
        // Each bitmap bit, most significant first, marks PID base+1 through base+32: BE is
        // 10111110, giving 1 and 3 to 7.
        assertEquals(setOf(1, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 19, 21, 28, 31, 32),
            Elm327Protocol.supported("41 00 BE 1F A8 13\r>", 0x00))
        // Bitmaps from two ECUs are merged: 80000000 adds 0x21 and 00000001 adds 0x40.
        assertEquals(setOf(0x21, 0x40), Elm327Protocol.supported("4120 80000000\r4120 00000001\r>", 0x20))
        assertNull(Elm327Protocol.supported("UNABLE TO CONNECT\r>", 0x00))
    }

    @Test
    fun decodeAppliesFormulaAndMilStatus() {
        val pid = Elm327Protocol.pids.associateBy { it.key }
        // 0x1AF8 is 6904, and the RPM formula divides by 4 to give 1726.
        assertEquals(mapOf("rpm" to 1726.0), Elm327Protocol.decode(pid.getValue("rpm"), "410C1AF8"))
        // 0x7B is 123, and less 40 it gives 83 °C.
        assertEquals(mapOf("coolantC" to 83.0), Elm327Protocol.decode(pid.getValue("coolantC"), "41057B"))
        // The high bit of 0x83 is the MIL flag and its low seven bits the code count 3; 0x03 below
        // gives the same count with the MIL off.
        assertEquals(mapOf("milOn" to 1.0, "dtcCount" to 3.0), Elm327Protocol.decode(pid.getValue("milOn"), "4101 83 07 65 04"))
        assertEquals(mapOf("milOn" to 0.0, "dtcCount" to 3.0), Elm327Protocol.decode(pid.getValue("milOn"), "4101 03 07 65 04"))
        // The formula is chosen by key, so an unknown key on PID 0x0C decodes to null.
        assertNull(Elm327Protocol.decode(ObdPid(0x0C, "unknown", 2), "410C1AF8"))
        assertNull(Elm327Protocol.decode(pid.getValue("rpm"), "NO DATA"))
    }

    @Test
    fun protocolNumberFromDescribeReply() {
        // The protocol digit may follow an A, and an echo line before it is skipped.
        assertEquals(6, Elm327Diagnostics.protocol("A6\r\r>"))
        assertEquals(6, Elm327Diagnostics.protocol("ATDPN\r6\r>"))
        assertNull(Elm327Diagnostics.protocol("AUTO, ISO 15765-4\r>"))
        // Two lines naming different protocols give null.
        assertNull(Elm327Diagnostics.protocol("A6\r7\r>"))
    }

    @Test
    fun singleFrameAndNonCanCodes() {
        // With CAN, the 02 after 43 is the code count; 01 33 and 04 20 read as P0133 and P0420.
        assertEquals(listOf("P0133", "P0420"), Elm327Diagnostics.decode("03\r43 02 01 33 04 20\r\r>", 3, true))
        // Without CAN there is no count byte, and the all-zero pairs are padding that is dropped.
        assertEquals(listOf("P0133"), Elm327Diagnostics.decode("43 01 33 00 00 00 00\r>", 3, false))
        // The reply must be for the service asked.
        assertNull(Elm327Diagnostics.decode("43 01 01 33\r>", 7, true))
        // A CAN count larger than the bytes present is rejected.
        assertNull(Elm327Diagnostics.decode("43 03 01 33 04 20\r>", 3, true))
    }

    @Test
    fun multiFrameCanCodes() {
        // 00A is the byte count, 10, spread over frames 0: and 1:; C1 23 has top bits 11, so it
        // reads as U0123.
        val frames = "00A\r0: 43 04 01 33 04 20\r1: C1 23 00 01 00 00 00\r\r>"
        assertEquals(listOf("P0133", "P0420", "U0123", "P0001"), Elm327Diagnostics.decode(frames, 3, true))
        assertNull(Elm327Diagnostics.decode(frames, 3, false))
        // Padding after the counted bytes must be zero.
        assertNull(Elm327Diagnostics.decode(frames.replace("00 00 00\r", "00 00 55\r"), 3, true))
        // Frames must be numbered in sequence.
        assertNull(Elm327Diagnostics.decode(frames.replace("1:", "2:"), 3, true))
        // A reply missing its second frame has too few bytes.
        assertNull(Elm327Diagnostics.decode(frames.substringBefore("\r1:"), 3, true))
    }

    @Test
    fun failureRepliesGiveNoCodes() {
        for (reply in listOf("NO DATA\r>", "UNABLE TO CONNECT\r>", "CAN ERROR\r>", "STOPPED\r>", "?\r>", "\r>"))
            // The reply is passed as the assertion message, so a failure names it.
            assertNull(reply, Elm327Diagnostics.decode(reply, 3, true))
    }

    @Test
    fun snapshotIsLatestCaptureAtMostFifteenSecondsBefore() {
        val captures = listOf(5_000L, 1_000L, 20_000L)
        // At 16_000, both 5_000 and 1_000 are within 15 s and the later one, index 0, wins; 20_000
        // lies after.
        assertEquals(0, obdSnapshotIndex(captures, 16_000))
        assertEquals(2, obdSnapshotIndex(captures, 35_000))
        // 35_001 is 15_001 after the last capture, one past the window, and at 500 every capture
        // is later.
        assertNull(obdSnapshotIndex(captures, 35_001))
        assertNull(obdSnapshotIndex(captures, 500))
    }

    @Test
    fun automaticPromptOncePerVisitAndNeverWhilePending() {
        val p = ObdBluetoothPromptPolicy()
        assertTrue(p.begin(automatic = true))
        // A manual begin while a prompt is pending is refused.
        assertFalse(p.begin(automatic = false))
        p.completed()
        // After the automatic prompt completes, another automatic one in the same visit is refused
        // while a manual one is allowed.
        assertFalse(p.begin(automatic = true))
        assertTrue(p.begin(automatic = false))
    }

    @Test
    fun pauseWhilePendingKeepsVisitButEnableOrLaterPauseResetsIt() {
        val p = ObdBluetoothPromptPolicy()
        p.begin(automatic = true)
        p.paused()
        // A pause while the prompt is pending keeps the visit, so the next automatic begin is
        // still refused.
        p.completed()
        assertFalse(p.begin(automatic = true))
        p.paused()
        // A pause with no prompt pending starts a new visit, as does enabled() below.
        assertTrue(p.begin(automatic = true))
        p.completed()
        p.enabled()
        assertTrue(p.begin(automatic = true))
    }
}
