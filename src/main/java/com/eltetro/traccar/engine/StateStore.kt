package com.eltetro.traccar.engine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Single owner of the engine State. Reads expose a StateFlow; writes are serialized. */
class StateStore(initial: State) {
    private val mutable = MutableStateFlow(initial)
    private val mutex = Mutex()
    /**
     * Read-only view, so every write must go through update.
     */
    val state: StateFlow<State> = mutable
    /**
     * The mutex makes each read-transform-write atomic, so concurrent updates never overwrite each
     * other.
     */
    suspend fun update(transform: (State) -> State) =
        mutex.withLock { mutable.value = transform(mutable.value) }
}
