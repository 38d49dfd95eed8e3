/*
 * Holds one parameter's key, byte count and interval; command is "01" plus the PID as two
 * uppercase hex digits, e.g. pid 13 gives 010D.
 */
package com.eltetro.traccar.obd

internal data class ObdPid(
    val pid: Int,
    val key: String,
    val bytes: Int,
    val intervalMs: Long = 5_000L
) {
    val command: String
        get() = "01%02X".format(pid)
}
