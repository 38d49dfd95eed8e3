package com.eltetro.traccar

/** Suspends until a recovery wake signal arrives. */
private suspend fun RunningTracker.awaitRecoveryWake() {
    recoveryWake.receive()
}
