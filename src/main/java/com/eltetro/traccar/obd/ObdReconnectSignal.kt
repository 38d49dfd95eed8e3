/*
 * Lets a coroutine sleep for a delay but return early once another caller calls wake(). The
 * generation counter records every wake, while the conflated channel keeps at most one pending
 * nudge, so bursts of wakes collapse into one without hiding that a wake happened.
 */
package com.eltetro.traccar.obd

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

internal class ObdReconnectSignal {
    private val revision = AtomicLong(0)
    private val events = Channel<Unit>(Channel.CONFLATED)

    val generation: Long
        get() = revision.get()

    fun wake() {
        revision.incrementAndGet()
        events.trySend(Unit)
    }

    // Waits up to delayMs, returning early once wake() moves the generation past observed.
    suspend fun await(delayMs: Long, observed: Long) {
        if (generation != observed) return
        withTimeoutOrNull(delayMs) {
            // Loops because a token left in the channel by a wake from before observed was read
            // can arrive while the generation still equals observed.
            while (generation == observed) events.receive()
        }
    }
}
