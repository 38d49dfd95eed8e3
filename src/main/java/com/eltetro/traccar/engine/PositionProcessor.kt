package com.eltetro.traccar.engine

/** Processes a position. */
interface PositionProcessor {
    /**
     * May return a changed position, or null instead of one.
     */
    suspend fun process(position: Position): Position?
}
