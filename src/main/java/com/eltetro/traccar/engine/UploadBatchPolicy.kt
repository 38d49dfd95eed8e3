/*
 * Decides whether a batch upload response covers the submitted samples, pairing receipts to
 * samples by id.
 */
package com.eltetro.traccar.engine

/** True only when every submitted sample has exactly one compatible receipt. */
internal fun validateBatchAcknowledgements(
    device: String,
    responseDevice: String,
    expected: List<BatchObservation>,
    received: List<BatchAcknowledgement>,
): Boolean {
    if (device != responseDevice || received.size != expected.size || received.map { it.id }.toSet().size != received.size) return false
    val submitted = expected.associateBy { it.id }
    // Duplicate submitted ids collapse in the map and shrink it, which fails the batch.
    if (submitted.size != expected.size) return false
    return received.all { ack ->
        val sample = submitted[ack.id] ?: return false
        // Only accepted receipts must echo the sample's timestamp and coordinates exactly.
        !ack.accepted || (ack.timestamp == sample.timestamp && ack.latitude == sample.latitude && ack.longitude == sample.longitude)
    }
}
