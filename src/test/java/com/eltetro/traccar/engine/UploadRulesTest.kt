/*
 * Checks the upload rules that need no device. It covers how a failed upload's HTTP status and
 * error code choose between reauthorizing, keeping the rows as rejected and retrying. It covers
 * when a server's per-sample acknowledgements for a batch are to be believed, and a bounded buffer
 * of acknowledgement records. It also covers ForegroundServiceGate, which settles a start
 * request's CompletableDeferred only through the service instance registered with it. A status and
 * code are matched as a pair, so a listed code under another status falls back to retry.
 */
package com.eltetro.traccar.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadRulesTest {
    @Test
    fun unauthorizedReauthorizesAndOversizedOrListedRejectionsAreRetained() {
        // 401 asks for reauthorization whatever the code.
        assertEquals(UploadFailure.REAUTHORIZE, uploadFailure(401, "TRACCAR_MOBILE_REQUEST_INVALID"))
        // 413 is retained as rejected even with no code.
        assertEquals(UploadFailure.RETAIN_REJECTED, uploadFailure(413, null))
        assertEquals(UploadFailure.RETAIN_REJECTED, uploadFailure(400, "TRACCAR_MOBILE_REQUEST_INVALID"))
        assertEquals(UploadFailure.RETAIN_REJECTED, uploadFailure(403, "TRACCAR_MOBILE_CAPTURE_OUTSIDE_ASSIGNMENT"))
        assertEquals(UploadFailure.RETAIN_REJECTED, uploadFailure(403, "TRACCAR_MOBILE_CAPTURE_REJECTED"))
    }

    @Test
    fun otherCodesAndStatusesAreRetried() {
        // Each code here comes with a status it is not listed under, or with none, so it is
        // retried.
        assertEquals(UploadFailure.RETRY, uploadFailure(400, "TRACCAR_MOBILE_CAPTURE_REJECTED"))
        assertEquals(UploadFailure.RETRY, uploadFailure(403, "TRACCAR_MOBILE_REQUEST_INVALID"))
        assertEquals(UploadFailure.RETRY, uploadFailure(403, null))
        assertEquals(UploadFailure.RETRY, uploadFailure(500, "TRACCAR_MOBILE_CAPTURE_REJECTED"))
    }

    private val samples = listOf(BatchObservation(id = "1", timestamp = 10, latitude = 1.5, longitude = 2.5),
        BatchObservation(id = "2", timestamp = 20, latitude = 3.5, longitude = 4.5))

    /**
     * The defaults echo sample 1's timestamp and coordinates, so ack("1") alone is a valid
     * accepted receipt.
     */
    private fun ack(id: String, accepted: Boolean = true, timestamp: Long? = 10, latitude: Double? = 1.5, longitude: Double? = 2.5) =
        BatchAcknowledgement(id = id, accepted = accepted, timestamp = timestamp, latitude = latitude, longitude = longitude,
            retryable = false, code = "OK", pointId = null, trust = null, trustReason = null, reason = null)

    private val echo2 = ack("2", timestamp = 20, latitude = 3.5, longitude = 4.5)

    @Test
    fun batchNeedsSameDeviceAndExactlyOneReceiptPerSample() {
        // Both device arguments must be equal, and every sample needs exactly one receipt.
        assertTrue(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1"), echo2)))
        assertFalse(validateBatchAcknowledgements("d", "e", samples, listOf(ack("1"), echo2)))
        assertFalse(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1"))))
        // A duplicated receipt fails even though the count matches, and a receipt for an unknown
        // id fails too.
        assertFalse(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1"), ack("1"))))
        assertFalse(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1"), ack("3"))))
    }

    @Test
    fun acceptedReceiptMustEchoSampleWhileRejectedNeedNot() {
        val rejected = ack("1", accepted = false, timestamp = null, latitude = null, longitude = null)
        // A rejected receipt may leave timestamp and coordinates null, and receipts need not come
        // in sample order.
        assertTrue(validateBatchAcknowledgements("d", "d", samples, listOf(echo2, rejected)))
        // An accepted receipt must echo its sample exactly: a timestamp off by one, a latitude off
        // by 0.1 or a missing longitude each fails the batch.
        assertFalse(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1", timestamp = 11), echo2)))
        assertFalse(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1", latitude = 1.6), echo2)))
        assertFalse(validateBatchAcknowledgements("d", "d", samples, listOf(ack("1", longitude = null), echo2)))
    }

    private fun rec(sample: String, owner: String = "o", device: String = "d", assignment: String = "a", code: String = "OK") =
        UploadAckRecord(ownerId = owner, assignmentKey = assignment, deviceId = device, sampleId = sample, pointId = null,
            capturedAt = null, accepted = true, retryable = false, code = code, reason = null, trust = null, trustReason = null)

    @Test
    fun ackBufferReplacesSameSampleAndDropsOldestBeyondCap() {
        val buffer = UploadAckBuffer(maxEntries = 3)
        // Recording sample 1 again replaces the earlier record and moves it to the end, so the
        // order is 2 then 1 with code LATER.
        buffer.record(listOf(rec("1"), rec("2"), rec("1", code = "LATER")))
        assertEquals(listOf(rec("2"), rec("1", code = "LATER")), buffer.snapshot("o", "a", "d"))
        // Adding 3 and 4 makes four entries over the cap of 3, so the oldest, sample 2, is
        // dropped.
        buffer.record(listOf(rec("3"), rec("4")))
        assertEquals(listOf("1", "3", "4"), buffer.snapshot("o", "a", "d").map { it.sampleId })
    }

    @Test
    fun ackBufferSnapshotIsScopedToOwnerAssignmentAndDevice() {
        val buffer = UploadAckBuffer()
        // Each of these differs from rec("1") in one scope field only, and none replaces it, so a
        // record is keyed by sample within its owner, assignment and device.
        val others = listOf(rec("1", owner = "x"), rec("1", assignment = "x"), rec("1", device = "x"))
        buffer.record(listOf(rec("1")) + others)
        assertEquals(listOf(rec("1")), buffer.snapshot("o", "a", "d"))
        assertEquals(listOf(rec("1", device = "x")), buffer.snapshot("o", "a", "x"))
    }

    // Reads the cause directly: await() would load android.os.Build outside Robolectric's sandbox.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun outcome(d: CompletableDeferred<Unit>): String? =
        if (!d.isCompleted) "pending" else d.getCompletionExceptionOrNull()?.message ?: "ok"

    @Test
    fun startRequestCompletesOnceOnOwnersOutcome() {
        val gate = ForegroundServiceGate()
        val service = Any()
        // request() hands out the deferred a start call waits on; it stays pending until the
        // registered service reports.
        val started = gate.request()
        gate.foregroundReady(service)
        // started() from the instance given to foregroundReady completes the request successfully
        // and returns true.
        assertTrue(gate.started(service))
        assertEquals("ok", outcome(started))
        // Before any service registers, any instance may fail the request.
        val fresh = ForegroundServiceGate()
        val failing = fresh.request()
        // With no service registered yet, failed() from any instance is accepted, and its
        // exception's message becomes the outcome.
        assertTrue(fresh.failed(Any(), IllegalStateException("BOOM")))
        assertEquals("BOOM", outcome(failing))
    }

    @Test
    fun newRequestSupersedesPendingOne() {
        val gate = ForegroundServiceGate()
        val first = gate.request()
        // A second request fails the first with TRACKING_START_SUPERSEDED, so only one start waits
        // at a time.
        val second = gate.request()
        assertEquals("TRACKING_START_SUPERSEDED", outcome(first))
        assertEquals("pending", outcome(second))
    }

    @Test
    fun foreignInstanceIsIgnoredAndOwnerDestroyOrStopFailsRequest() {
        val gate = ForegroundServiceGate()
        val service = Any()
        val foreign = Any()
        gate.foregroundReady(service)
        val pending = gate.request()
        // Since || stops at the first true, the assertion passes only when started, failed and
        // destroyed all returned false for the foreign instance.
        assertFalse(gate.started(foreign) || gate.failed(foreign, IllegalStateException()) || gate.destroyed(foreign))
        assertEquals("pending", outcome(pending))
        // The owner's destroyed() fails the pending request with TRACKING_SERVICE_INTERRUPTED and
        // leaves the gate inactive.
        assertTrue(gate.destroyed(service))
        assertEquals("TRACKING_SERVICE_INTERRUPTED", outcome(pending))
        assertFalse(gate.active)
        // Registers the owner again so the stop path runs on a live gate.
        gate.foregroundReady(service)
        val stopped = gate.request()
        // stop() fails the pending request with TRACKING_STOPPED; a second stop has nothing to act
        // on and returns false.
        assertTrue(gate.stop())
        assertEquals("TRACKING_STOPPED", outcome(stopped))
        assertFalse(gate.stop())
    }
}
