/*
 * Runs one on-demand location request for a running tracker. When refresh is true, it first renews
 * the source subscription and stamps the refresh time. A fix is filtered and recorded under the
 * capture lock, and only if the provider gate accepts it. Failures become error codes on
 * TrackerRuntime, and cancellation is rethrown.
 */
package com.eltetro.traccar

import android.os.SystemClock
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

private suspend fun RunningTracker.runLocationRequest(refresh: Boolean) {
    try {
        if (refresh) {
            source.refreshSubscription()
            refreshedElapsed = SystemClock.elapsedRealtime()
            TrackingDiagnostics.subscriptionRefreshed(app)
        }
        val fix = source.fetchOnce() ?: return
        capture.withLock {
            // The same capture lock guards the flow collector's record path, so the two never
            // filter or record at once.
            if (providerGate.accepts(fix.time)) filter.process(fix)?.let(::record)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: SecurityException) {
        TrackerRuntime.lastError = "PRECISE_LOCATION_REQUIRED"
    } catch (error: Throwable) {
        TrackerRuntime.lastError =
            if (error.message == "TRACKING_QUEUE_FULL") "TRACKING_QUEUE_FULL"
            else "TRACKING_CAPTURE_FAILED"
    }
}
