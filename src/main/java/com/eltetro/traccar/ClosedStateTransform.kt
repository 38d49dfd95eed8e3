/*
 * Produces a disabled copy of a tracking state and keeps its other fields.
 */
package com.eltetro.traccar

import com.eltetro.traccar.engine.State

private object ClosedStateTransform : (State) -> State {
    override fun invoke(state: State): State = state.copy(enabled = false)
}
