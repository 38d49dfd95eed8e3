/*
 * Parses raw ELM327 reply text: protocol() reads the protocol number, and decode() turns service
 * 03 or 07 trouble-code responses into code strings. decode() works in two passes. First it
 * rebuilds byte frames from the lines: either plain hex lines, or a CAN multi-frame message made
 * of a byte-count header followed by numbered segments. Then it checks each frame and unpacks its
 * two-byte codes. Any malformed, failed or oversized input returns null rather than a partial
 * list.
 */
package com.eltetro.traccar.obd

internal object Elm327Diagnostics {
    /**
     * Exactly one line must be a single decimal digit, optionally preceded by A, which is dropped;
     * for example "A6\r>" gives 6. Otherwise the result is null.
     */
    fun protocol(raw: String): Int? {
        val value = raw.uppercase().split('\r', '\n', '>').map { it.trim() }
            .filter { Regex("A?[0-9]").matches(it) }
            .singleOrNull() ?: return null
        return value.removePrefix("A").toIntOrNull()
    }

    fun decode(raw: String, service: Int, can: Boolean): List<String>? {
        require(service == 3 || service == 7)
        val failures = listOf("NO DATA", "ERROR", "STOPPED", "UNABLE", "BUFFER FULL", "?")
        if (failures.any { raw.uppercase().contains(it) }) return null
        var total = 0
        var sequence = 0
        val multi = mutableListOf<Int>()
        val frames = mutableListOf<List<Int>>()
        raw.uppercase().split('\r', '\n', '>').forEach { part ->
            val line = part.replace(" ", "").trim()
            // A line equal to the service number written as two hex digits, such as "03", is
            // skipped.
            if (line.isEmpty() || line == "%02X".format(service)) return@forEach
            // Header line of a multi-frame response carrying its total byte count.
            if (Regex("[0-9A-F]{3}").matches(line)) {
                if (!can || total != 0) return null
                // For example, the header "00A" declares 10 data bytes.
                total = line.toInt(16)
                if (total !in 2..66) return null
                multi.clear()
                sequence = 0
                return@forEach
            }
            if (!line.contains(':')) {
                if (total != 0 || !Regex("[0-9A-F]+").matches(line) || line.length % 2 != 0) return null
                frames += line.chunked(2).map { it.toInt(16) }
                return@forEach
            }
            // Segment indexes are one hex digit that wraps modulo 16, so the 17th segment is
            // numbered 0 again.
            if (total == 0 || !Regex("[0-9A-F]:[0-9A-F]+").matches(line) || line.substringBefore(':').toInt(16) != sequence % 16) return null
            val body = line.substringAfter(':')
            if (body.length % 2 != 0) return null
            val chunk = body.chunked(2).map { it.toInt(16) }
            // The first frame carries six data bytes, consecutive frames seven.
            val capacity = if (sequence == 0) 6 else 7
            // Each segment must be full unless it holds the last bytes. With a total of 10,
            // segment 0 needs 6 bytes and segment 1 needs 4 to 7 bytes; any bytes past the total
            // must be zero padding.
            if (chunk.size !in minOf(capacity, total - multi.size)..capacity) return null
            multi += chunk
            sequence += 1
            if (multi.size >= total) {
                if (multi.drop(total).any { it != 0 }) return null
                frames += multi.take(total)
                multi.clear()
                total = 0
            }
        }
        if (total != 0 || frames.isEmpty()) return null
        // The linked set drops duplicate codes and keeps them in the order first seen.
        val codes = linkedSetOf<String>()
        frames.forEach { data ->
            if (data.firstOrNull() != service + 0x40) return null
            val bytes = if (can) {
                // On CAN, the second byte counts the codes, at most 32, and each code takes two
                // bytes.
                val count = data.getOrNull(1)?.takeIf { it <= 32 && 2 + it * 2 <= data.size } ?: return null
                if (data.drop(2 + count * 2).any { it != 0 }) return null
                data.subList(2, 2 + count * 2)
            } else {
                val body = data.drop(1)
                // A non-CAN frame holds one to three codes after the reply byte.
                if (body.isEmpty() || body.size % 2 != 0 || body.size > 6) return null
                body
            }
            bytes.chunked(2).forEach { code ->
                val first = code[0]
                val second = code[1]
                // Zero pairs are padding in non-CAN frames, but on CAN they fall inside the
                // counted region, so they are rejected.
                if (first == 0 && second == 0) {
                    if (can) return null
                    return@forEach
                }
                // The top two bits choose the letter, the next two bits give the first digit, and
                // the low nibble and second byte give the hex digits; 0x01 0x33 becomes P0133.
                val system = "PCBU"[first shr 6]
                codes += "$system${(first shr 4) and 3}%X%02X".format(first and 0x0F, second)
            }
        }
        // A result of more than 32 distinct codes is rejected.
        return if (codes.size <= 32) codes.toList() else null
    }
}
