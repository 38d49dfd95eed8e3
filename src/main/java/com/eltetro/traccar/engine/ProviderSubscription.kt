package com.eltetro.traccar.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A provider's updates, on while the state is enabled and not paused, off otherwise and once the scope ends. */
internal class ProviderSubscription(
    scope: CoroutineScope,
    state: StateFlow<State>,
    private val subscribe: () -> Unit,
    private val unsubscribe: () -> Unit,
) {
    /**
     * Guards active, so a refresh cannot resubscribe after the state turned updates off.
     */
    private val lock = Mutex()
    private var active = false

    init {
        scope.launch {
            try {
                state.map { it.enabled && !it.paused }.distinctUntilChanged().collect { on ->
                    lock.withLock {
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

    /** Removes the updates and requests them again through resubscribe, when they are on. */
    suspend fun refresh(resubscribe: suspend () -> Unit) = lock.withLock {
        if (active) {
            unsubscribe()
            resubscribe()
        }
    }
}
