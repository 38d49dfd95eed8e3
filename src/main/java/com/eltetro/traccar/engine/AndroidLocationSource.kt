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
import kotlinx.coroutines.suspendCancellableCoroutine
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
    private val subscription = ProviderSubscription(scope, state, { subscribe() }, { unsubscribe() })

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

    override suspend fun refreshSubscription() = subscription.refresh { subscribe() }
}
