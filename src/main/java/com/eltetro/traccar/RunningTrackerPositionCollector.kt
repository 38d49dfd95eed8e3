/*
 * Feeds positions from a flow into a running tracker. Each value is dropped unless capture is
 * allowed and the provider gate accepts its time. Accepted values are filtered, and a non-null
 * result is recorded under the capture lock. Failures become error codes on TrackerRuntime instead
 * of ending collection, and cancellation is rethrown.
 */
package com.eltetro.traccar

import com.eltetro.traccar.engine.Position
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

private class RunningTrackerPositionCollector(
    private val tracker: RunningTracker,
) : FlowCollector<Position> {
    override suspend fun emit(value: Position) {
        if (!TrackerRuntime.canCapture() || !tracker.providerGate.accepts(value.time)) return
        try {
            tracker.capture.withLock {
                val updated = tracker.filter.process(value)
                if (updated != null) tracker.record(updated)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            TrackerRuntime.lastError =
                if (error.message == "TRACKING_QUEUE_FULL") "TRACKING_QUEUE_FULL"
                else "TRACKING_CAPTURE_FAILED"
        }
    }
}
