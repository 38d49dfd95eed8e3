package com.eltetro.traccar

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The single thread is a daemon, so pending deadlines never keep the process alive.
 */
private val uploadDeadlines = ScheduledThreadPoolExecutor(1) { work ->
    Thread(work, "acme-traccar-deadline").apply { isDaemon = true }
}.apply { removeOnCancelPolicy = true }

private fun java.io.InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var count: Int
    while (read(buffer).also { count = it } >= 0) {
        // Throws IllegalStateException once the total would go past limit. A total equal to limit
        // is still accepted.
        check(output.size() + count <= limit)
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}
