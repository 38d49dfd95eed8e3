package com.eltetro.traccar.engine

/** Observable part of the engine. */
data class State(
    val enabled: Boolean = false,
    val paused: Boolean = false,
    val lastAcceptedLocation: Position? = null,
    val lastError: String? = null,
)
