/*
 * Signals a SignalSource emits: heartbeat ticks and stationary enter and exit.
 */
package com.eltetro.traccar.engine

sealed interface Signal {
    object HeartbeatTick : Signal
    object StationaryEnter : Signal
    object StationaryExit : Signal
}
