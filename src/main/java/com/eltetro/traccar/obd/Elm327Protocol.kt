/*
 * Schedules, parses and decodes ELM327 text replies to OBD-II mode 01 PID requests. The scheduler
 * picks at most two due PIDs per round. `responses` splits a raw reply into per-ECU data byte
 * lists. `response` and `supported` build on it to give one agreed reading or a set of supported
 * PIDs. `decode` turns that reading into named values.
 */
package com.eltetro.traccar.obd

internal object Elm327Protocol {
  val pids = listOf(
    ObdPid(0x0C, "rpm", 2, 1_000), ObdPid(0x0D, "speedKmh", 1, 1_000),
    ObdPid(0x05, "coolantC", 1), ObdPid(0x04, "engineLoadPct", 1), ObdPid(0x11, "throttlePct", 1),
    ObdPid(0x0F, "intakeC", 1), ObdPid(0x10, "mafGps", 2), ObdPid(0x2F, "fuelLevelPct", 1, 10_000),
    ObdPid(0x42, "voltageV", 2), ObdPid(0x5C, "oilC", 1), ObdPid(0x5E, "fuelRateLph", 2),
    ObdPid(0x01, "milOn", 4, 10_000), ObdPid(0x0B, "manifoldKpa", 1), ObdPid(0x0A, "fuelPressureKpa", 1, 10_000),
    ObdPid(0x0E, "timingAdvanceDeg", 1), ObdPid(0x06, "shortFuelTrimPct", 1),
    ObdPid(0x07, "longFuelTrimPct", 1, 10_000), ObdPid(0x1F, "runTimeSec", 2, 10_000),
    ObdPid(0x21, "distanceWithMilKm", 2, 10_000), ObdPid(0x46, "ambientC", 1, 10_000)
  )

  // Picks at most the most overdue fast PID and the most overdue slow PID.
  fun duePids(pids: List<ObdPid>, due: Map<Int, Long>, now: Long): List<ObdPid> {
    // A PID with no entry in `due` counts as due at time 0, so it is eligible at once and sorts
    // ahead of PIDs that already have a due time.
    val eligible = pids.filter { now >= (due[it.pid] ?: 0) }
    val fast = eligible.filter { it.intervalMs <= 1_000 }.minByOrNull { due[it.pid] ?: 0 }
    val slow = eligible.filter { it.intervalMs > 1_000 }.minByOrNull { due[it.pid] ?: 0 }
    return listOfNotNull(fast, slow)
  }

  /**
   * Returns the data bytes of each matching line, with the mode and PID bytes removed, or null
   * when there is an error marker, no matching line, or any malformed line. For example, pid 0x0D
   * with length 1 expects "410D3C" and gives [0x3C].
   */
  private fun responses(raw: String, pid: Int, length: Int): List<List<Int>>? {
    val text = raw.uppercase()
    if (listOf("NO DATA", "ERROR", "STOPPED", "UNABLE", "BUFFER FULL", "?").any(text::contains)) return null
    val prefix = "41%02X".format(pid)
    // Splitting on CR, LF and the '>' prompt puts each ECU's reply on its own line.
    return text.split('\r', '\n', '>')
      .map { it.replace(" ", "").trim() }
      .filter { it.startsWith(prefix) }
      .map { line ->
        if (!(Regex("[0-9A-F]+").matches(line) && line.length == (length + 2) * 2)) return null
        line.chunked(2).map { it.toInt(16) }.drop(2)
      }
      .ifEmpty { null }
  }

  /**
   * Identical replies from several ECUs collapse to one, while differing replies give null.
   */
  fun response(raw: String, pid: Int, length: Int): List<Int>? =
    responses(raw, pid, length)?.distinct()?.singleOrNull()

  /**
   * Bits are read most significant first, with bit n meaning PID base+n. With base 0x00 and first
   * byte 0x80, the value is 0x80000000, so bit 1 is set and PID 0x01 is reported.
   */
  fun supported(raw: String, base: Int): Set<Int>? {
    val bitmaps = responses(raw, base, 4) ?: return null
    return bitmaps.flatMap { data ->
      val value = data.fold(0L) { total, byte -> (total shl 8) or byte.toLong() }
      (1..32).mapNotNull { bit -> if (value and (1L shl (32 - bit)) != 0L) base + bit else null }
    }.toSet()
  }

  // Applies the standard OBD-II formula for each PID to its data bytes.
  fun decode(pid: ObdPid, raw: String): Map<String, Double>? {
    val data = response(raw, pid.pid, pid.bytes) ?: return null
    // `combined` is A*256+B. For rpm bytes 0x1A 0xF8 it is 26*256+248=6904, and 6904/4 gives 1726.
    val first = data[0].toDouble(); val combined = if (data.size > 1) first * 256 + data[1] else first
    val value = when (pid.key) {
      "coolantC", "intakeC", "oilC", "ambientC" -> first - 40
      "rpm" -> combined / 4; "speedKmh", "manifoldKpa" -> first; "timingAdvanceDeg" -> first / 2 - 64
      "throttlePct", "fuelLevelPct", "engineLoadPct" -> first * 100 / 255
      "shortFuelTrimPct", "longFuelTrimPct" -> first * 100 / 128 - 100; "mafGps" -> combined / 100
      "fuelPressureKpa" -> first * 3; "voltageV" -> combined / 1_000; "fuelRateLph" -> combined / 20
      "distanceWithMilKm", "runTimeSec" -> combined
      "milOn" -> return mapOf("milOn" to if ((data[0] and 0x80) != 0) 1.0 else 0.0, "dtcCount" to (data[0] and 0x7F).toDouble())
      else -> return null
    }
    return mapOf(pid.key to value)
  }
}
