package com.eltetro.traccar.engine

import android.content.Context
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

/** GPS provider updates through LocationManager, on while the state is enabled and not paused. */
class AndroidLocationSource(
    scope: CoroutineScope,
    context: Context,
    private val config: Config,
    state: StateFlow<State>,
) : LocationSource {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    /**
     * The buffer keeps fixes delivered while no collector is suspended.
     */
    private val updates = MutableSharedFlow<Position>(extraBufferCapacity = 64)
    override val positions: Flow<Position> = updates
    private val listener = LocationListenerCompat { updates.tryEmit(it.toPosition()) }
    /**
     * Guards active, so a refresh cannot resubscribe after the state turned updates off.
     */
    private val subscription = Mutex()
    private var active = false

    init {
        scope.launch {
            try {
                state.map { it.enabled && !it.paused }.distinctUntilChanged().collect { on ->
                    subscription.withLock {
                        active = on
                        if (on) {
                            // Without permission updates stay off; refreshSubscription and
                            // fetchOnce report it to their callers.
                            try { subscribe() } catch (_: SecurityException) {}
                        } else unsubscribe()
                    }
                }
            } finally {
                unsubscribe()
            }
        }
    }

    private fun subscribe() {
        val location = config.location.effective
        val request = LocationRequestCompat.Builder(location.intervalMillis)
            .setMinUpdateIntervalMillis(location.fastestIntervalMillis)
            .setMinUpdateDistanceMeters(location.distanceMeters.toFloat())
            .build()
        LocationManagerCompat.requestLocationUpdates(manager, LocationManager.GPS_PROVIDER, request, listener, Looper.getMainLooper())
    }

    private fun unsubscribe() = LocationManagerCompat.removeUpdates(manager, listener)

    override suspend fun currentLocation(): Position? = suspendCancellableCoroutine { continuation ->
        val cancellation = CancellationSignal()
        continuation.invokeOnCancellation { cancellation.cancel() }
        LocationManagerCompat.getCurrentLocation(manager, LocationManager.GPS_PROVIDER, cancellation, mainExecutor) {
            continuation.resume(it?.toPosition())
        }
    }

    override suspend fun lastLocation(): Position? =
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.toPosition()

    override suspend fun refreshSubscription() {
        subscription.withLock {
            if (active) {
                unsubscribe()
                subscribe()
            }
        }
    }
}
