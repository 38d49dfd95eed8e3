package com.eltetro.traccar.engine

import android.content.Context
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Holds a partial wake lock while the state is enabled, until the scope ends. */
class WakeLockHolder(scope: CoroutineScope, context: Context, state: StateFlow<State>) {
    /**
     * Not reference counted, so repeated acquires need one release and releasing an unheld lock
     * does nothing.
     */
    private val wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eltetro-traccar:tracking")
        .apply { setReferenceCounted(false) }

    init {
        scope.launch {
            try {
                state.map { it.enabled }.distinctUntilChanged().collect { enabled ->
                    if (enabled) wakeLock.acquire() else wakeLock.release()
                }
            } finally {
                wakeLock.release()
            }
        }
    }
}
