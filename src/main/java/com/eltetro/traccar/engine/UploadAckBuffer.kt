/*
 * Holds up to maxEntries recent upload acknowledgement records in arrival order, with every method
 * synchronized on the instance. Recording replaces entries matching all four keys; snapshot
 * filters on three.
 */
package com.eltetro.traccar.engine

internal class UploadAckBuffer(
    private val maxEntries: Int = 32,
) {
    private val entries = ArrayDeque<UploadAckRecord>()

    @Synchronized
    fun record(records: List<UploadAckRecord>) {
        records.forEach { record ->
            entries.removeAll {
                it.ownerId == record.ownerId &&
                    it.assignmentKey == record.assignmentKey &&
                    it.deviceId == record.deviceId &&
                    it.sampleId == record.sampleId
            }
            entries.addLast(record)
            // Trimming from the front evicts the oldest records first.
            while (entries.size > maxEntries) {
                entries.removeFirst()
            }
        }
    }

    @Synchronized
    fun snapshot(
        ownerId: String,
        assignmentKey: String,
        deviceId: String,
    ): List<UploadAckRecord> =
        entries.filter {
            it.ownerId == ownerId &&
                it.assignmentKey == assignmentKey &&
                it.deviceId == deviceId
        }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
