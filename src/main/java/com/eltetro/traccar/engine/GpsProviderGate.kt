package com.eltetro.traccar.engine

internal class GpsProviderGate(initiallyEnabled: Boolean, startedAt: Long) {
    @Volatile
    var enabled = initiallyEnabled
        private set

    @Volatile
    var enabledAt = startedAt
        private set

    @Volatile
    var version = 0L
        private set

    @Synchronized
    fun update(value: Boolean, now: Long): Boolean {
        if (enabled == value) return false
        // enabledAt is written first, so a reader that sees the flag on also sees its time.
        if (value) enabledAt = now
        enabled = value
        // Bumped only on a real change, letting readers detect toggles.
        version += 1
        return true
    }

    /**
     * Rejects fixes stamped before the most recent enable.
     */
    fun accepts(timestamp: Long): Boolean = enabled && timestamp >= enabledAt
}

/**
 * Allows fixes up to 10 s ahead of now or 15 s old.
 */
internal fun freshOneShotFix(timestamp: Long, now: Long): Boolean =
    now - timestamp in -10_000..15_000
