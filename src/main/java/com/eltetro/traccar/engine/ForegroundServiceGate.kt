/*
 * Ties one pending tracking-start request to the service instance that owns tracking, so callbacks
 * from a stale instance are ignored. A caller gets a deferred from request(), the service
 * registers with foregroundReady, then started, failed or destroyed settle the deferred, while
 * stop settles it from the caller's side. Every method that changes state is synchronized, and
 * service is volatile so active and owns read it without the lock.
 */
package com.eltetro.traccar.engine

import kotlinx.coroutines.CompletableDeferred

internal class ForegroundServiceGate {
    private var pending: CompletableDeferred<Unit>? = null
    @Volatile private var service: Any? = null

    @Synchronized
    fun request(): CompletableDeferred<Unit> {
        pending?.completeExceptionally(IllegalStateException("TRACKING_START_SUPERSEDED"))
        return CompletableDeferred<Unit>().also { pending = it }
    }

    @Synchronized
    fun foregroundReady(instance: Any) {
        service = instance
    }

    @Synchronized
    fun started(instance: Any): Boolean {
        if (!owns(instance)) return false
        pending?.complete(Unit)
        pending = null
        return true
    }

    @Synchronized
    fun failed(instance: Any, error: Exception): Boolean {
        // With no service registered yet, any instance's failure is accepted, for example one that
        // fails before foregroundReady.
        if (service != null && !owns(instance)) return false
        pending?.completeExceptionally(error)
        pending = null
        return true
    }

    @Synchronized
    fun destroyed(instance: Any): Boolean {
        if (!owns(instance)) return false
        service = null
        pending?.completeExceptionally(IllegalStateException("TRACKING_SERVICE_INTERRUPTED"))
        pending = null
        return true
    }

    @Synchronized
    fun stop(): Boolean {
        val wasActive = active
        service = null
        pending?.completeExceptionally(IllegalStateException("TRACKING_STOPPED"))
        pending = null
        return wasActive
    }

    val active: Boolean
        get() = service != null

    fun owns(instance: Any): Boolean = service === instance
}
