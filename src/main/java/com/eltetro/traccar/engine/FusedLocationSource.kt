/*
 * Feeds fixes from the Play services fused provider into a shared flow and offers one-shot current
 * and last fixes. A ProviderSubscription driven by the state flow calls subscribe and unsubscribe.
 * subscribe builds a request from the effective location settings and registers a single listener
 * that pushes each fix into the flow. The Task-based client calls become suspending through await.
 */
package com.eltetro.traccar.engine

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * HIGHEST and HIGH map to the same priority; HIGHEST differs only through the intervals zeroed in
 * effective.
 */
private fun Accuracy.toFusedPriority(): Int = when (this) {
    Accuracy.HIGHEST, Accuracy.HIGH -> Priority.PRIORITY_HIGH_ACCURACY
    Accuracy.MEDIUM -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
    Accuracy.LOW -> Priority.PRIORITY_LOW_POWER
}

/**
 * Play services' Task as a suspending call; the coroutine is cancelled with the Task.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }
    addOnFailureListener { continuation.resumeWithException(it) }
    addOnCanceledListener { continuation.cancel() }
}

/** Fused provider updates, on while the state is enabled and not paused. */
class FusedLocationSource(
    scope: CoroutineScope,
    context: Context,
    private val config: Config,
    state: StateFlow<State>,
) : LocationSource {
    private val client = LocationServices.getFusedLocationProviderClient(context)
    /**
     * The buffer keeps fixes delivered while no collector is suspended.
     */
    private val updates = MutableSharedFlow<Position>(extraBufferCapacity = 64)
    override val positions: Flow<Position> = updates
    /**
     * tryEmit never suspends the listener; when collectors lag and all 64 extra slots are full it
     * returns false and the fix is lost.
     */
    private val listener = LocationListener { updates.tryEmit(it.toPosition()) }
    private val subscription = ProviderSubscription(scope, state, { subscribe() }, { unsubscribe() })

    private fun subscribe(): Task<Void> {
        val location = config.location.effective
        val request = LocationRequest.Builder(location.accuracy.toFusedPriority(), location.intervalMillis)
            .setMinUpdateIntervalMillis(location.fastestIntervalMillis)
            .setMinUpdateDistanceMeters(location.distanceMeters.toFloat())
            .build()
        // Updates are delivered on the main looper, so the listener's tryEmit runs on the main
        // thread.
        return client.requestLocationUpdates(request, listener, Looper.getMainLooper())
    }

    private fun unsubscribe() = client.removeLocationUpdates(listener)

    override suspend fun currentLocation(): Position? {
        val cancellation = CancellationTokenSource()
        return try {
            // Only the priority comes from the effective settings; a null location from the Task
            // gives a null Position.
            client.getCurrentLocation(config.location.effective.accuracy.toFusedPriority(), cancellation.token).await()?.toPosition()
        } finally {
            // Cancels the request when the caller is cancelled; a no-op once it completed.
            cancellation.cancel()
        }
    }

    override suspend fun lastLocation(): Position? = client.lastLocation.await()?.toPosition()

    /**
     * The lambda passed to refresh suspends until the new request Task completes and throws the
     * Task's failure if registration fails.
     */
    override suspend fun refreshSubscription() = subscription.refresh { subscribe().await() }
}
