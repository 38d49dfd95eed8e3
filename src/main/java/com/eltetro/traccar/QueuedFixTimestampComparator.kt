/*
 * Orders queued fixes by the timestamp in their payload, earliest first.
 */
package com.eltetro.traccar

private class QueuedFixTimestampComparator : Comparator<QueuedFix> {
    override fun compare(left: QueuedFix, right: QueuedFix): Int =
        left.payload.getLong("timestamp").compareTo(right.payload.getLong("timestamp"))
}
