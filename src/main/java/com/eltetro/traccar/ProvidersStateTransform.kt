/*
 * Copies a state with the given enabled flag and clears any stored error.
 */
package com.eltetro.traccar

import com.eltetro.traccar.engine.State

private class ProvidersStateTransform(private val enabled: Boolean) : (State) -> State {
    override fun invoke(state: State): State = state.copy(enabled = enabled, lastError = null)
}
