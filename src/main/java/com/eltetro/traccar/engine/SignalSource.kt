package com.eltetro.traccar.engine

import kotlinx.coroutines.flow.Flow

/** Produces engine signals. */
interface SignalSource {
    /**
     * Signals reach a consumer only while it is collecting this flow.
     */
    val signals: Flow<Signal>
}
