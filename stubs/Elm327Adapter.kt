// Stand-in for an ELM327 OBD-II Bluetooth adapter plugged into a car (CAN 11-bit/500k engine ECU):
// a Robolectric shadow of BluetoothDevice hands out RFCOMM sockets answered by a simulated adapter.
package com.eltetro.traccar.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Which Bluetooth addresses have a simulated adapter; others refuse to connect. */
object Elm327Adapter {
    private val engines = ConcurrentHashMap<String, Elm327Engine>()

    /** Puts a simulated adapter at [address] (e.g. "00:1D:A5:68:98:8B") and returns its engine. */
    fun install(address: String): Elm327Engine = Elm327Engine().also { engines[address.uppercase()] = it }

    fun engine(address: String): Elm327Engine? = engines[address.uppercase()]

    fun reset() = engines.clear()
}

/** The car behind the adapter. Values move with [tick], which each mode 01 reading advances. */
class Elm327Engine {
    /** Stored (service 03) and pending (service 07) trouble codes, e.g. "P0133". */
    @Volatile var storedCodes: List<String> = listOf("P0133", "P0420")
        set(value) { value.forEach(::dtcBytes); field = value }
    @Volatile var pendingCodes: List<String> = emptyList()
        set(value) { value.forEach(::dtcBytes); field = value }
    /** Mode 01 PIDs the ECU answers; the 0x00/0x20/0x40 bitmaps are derived from it. */
    @Volatile var supportedPids: Set<Int> = setOf(
        0x01, 0x04, 0x05, 0x06, 0x07, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1F, 0x21, 0x2F, 0x42, 0x46, 0x5C, 0x5E,
    )

    private val ticks = AtomicInteger()
    private val sessionCount = AtomicInteger()
    private val received = Collections.synchronizedList(mutableListOf<String>())

    val tick: Int get() = ticks.get()
    /** Bluetooth connections that reached connect(). */
    val sessions: Int get() = sessionCount.get()
    /** Commands answered so far, across sessions, as the app sent them. */
    val commands: List<String> get() = synchronized(received) { received.toList() }
    val commandsAnswered: Int get() = received.size

    /** Physical values at [tick]: a 40-step drive of idle, acceleration, cruise and braking. */
    fun readings(tick: Int = this.tick): Map<String, Double> {
        val phase = tick % 40
        val speed = when { phase < 5 -> 0; phase < 15 -> (phase - 4) * 10; phase < 30 -> 100; else -> (39 - phase) * 10 }.toDouble()
        val rpm = if (speed == 0.0) 780.0 + tick % 3 * 10 else 1_100.0 + speed * 17
        val load = 18 + speed * 0.45
        return mapOf(
            "rpm" to rpm, "speedKmh" to speed, "engineLoadPct" to load, "throttlePct" to 11 + speed * 0.35,
            "coolantC" to minOf(90.0, 20.0 + tick * 2), "oilC" to minOf(98.0, 18.0 + tick * 2), "intakeC" to 24 + speed / 25,
            "mafGps" to rpm * load / 4_000, "fuelLevelPct" to maxOf(5.0, 80 - tick / 20.0), "voltageV" to 14.2,
            "fuelRateLph" to 0.7 + speed * 0.06, "manifoldKpa" to 30 + load * 0.6, "fuelPressureKpa" to 300.0,
            "timingAdvanceDeg" to 8 + speed / 10, "shortFuelTrimPct" to (tick % 5 - 2) * 0.8, "longFuelTrimPct" to 3.1,
            "runTimeSec" to tick.toDouble(), "distanceWithMilKm" to if (storedCodes.isEmpty()) 0.0 else 42.0, "ambientC" to 18.0,
        )
    }

    internal fun sessionStarted() = sessionCount.incrementAndGet()

    internal fun answered(command: String) = received.add(command)

    // Data bytes of a mode 01 reply, by the standard OBD-II scaling.
    internal fun pidData(pid: Int): List<Int>? {
        if (pid % 0x20 == 0) return bitmap(pid)
        if (pid !in supportedPids) return null
        val value = readings(ticks.incrementAndGet())
        fun one(v: Double) = listOf(v.roundToInt().coerceIn(0, 255))
        fun two(v: Double) = v.roundToInt().coerceIn(0, 65_535).let { listOf(it shr 8, it and 0xFF) }
        fun pct(key: String) = one(value.getValue(key) * 255 / 100)
        fun trim(key: String) = one((value.getValue(key) + 100) * 128 / 100)
        fun temp(key: String) = one(value.getValue(key) + 40)
        return when (pid) {
            0x01 -> listOf((if (storedCodes.isEmpty()) 0 else 0x80) or storedCodes.size.coerceAtMost(0x7F), 0x07, 0x65, 0x00)
            0x04 -> pct("engineLoadPct"); 0x11 -> pct("throttlePct"); 0x2F -> pct("fuelLevelPct")
            0x05 -> temp("coolantC"); 0x0F -> temp("intakeC"); 0x46 -> temp("ambientC"); 0x5C -> temp("oilC")
            0x06 -> trim("shortFuelTrimPct"); 0x07 -> trim("longFuelTrimPct")
            0x0A -> one(value.getValue("fuelPressureKpa") / 3); 0x0B -> one(value.getValue("manifoldKpa"))
            0x0C -> two(value.getValue("rpm") * 4); 0x0D -> one(value.getValue("speedKmh"))
            0x0E -> one((value.getValue("timingAdvanceDeg") + 64) * 2); 0x10 -> two(value.getValue("mafGps") * 100)
            0x1F -> two(value.getValue("runTimeSec")); 0x21 -> two(value.getValue("distanceWithMilKm"))
            0x42 -> two(value.getValue("voltageV") * 1_000); 0x5E -> two(value.getValue("fuelRateLph") * 20)
            else -> null
        }
    }

    // Supported-PID bitmap for base..base+0x20: the top bit of the first byte is base+1; the last
    // bit (base+0x20) says a further bitmap follows.
    private fun bitmap(base: Int): List<Int>? {
        if (base != 0 && supportedPids.none { it > base }) return null
        val value = (1..32).fold(0L) { bits, offset ->
            val pid = base + offset
            val marked = pid in supportedPids || (offset == 32 && supportedPids.any { it > pid })
            if (marked) bits or (1L shl (32 - offset)) else bits
        }
        return (3 downTo 0).map { ((value shr (8 * it)) and 0xFF).toInt() }
    }

    // Service 03/07 reply bytes, as the ECU sends them on CAN: service+0x40, count, two bytes a code.
    internal fun dtcData(service: Int): List<Int> {
        val codes = if (service == 3) storedCodes else pendingCodes
        return listOf(service + 0x40, codes.size) + codes.flatMap(::dtcBytes)
    }

    private fun dtcBytes(code: String): List<Int> {
        require(Regex("[PCBU][0-3][0-9A-F]{3}").matches(code)) { "bad trouble code $code" }
        val first = ("PCBU".indexOf(code[0]) shl 6) or (code[1].digitToInt() shl 4) or code[2].digitToInt(16)
        return listOf(first, code.substring(3).toInt(16))
    }
}

/**
 * Shadow of BluetoothDevice: each createRfcommSocketToServiceRecord gives a new socket. For an
 * installed address a daemon thread plays the ELM327 on it; for any other the connect fails.
 */
@Implements(BluetoothDevice::class)
class ShadowElm327Device : ShadowBluetoothDevice() {
    @field:RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket {
        ReflectionHelpers.callInstanceMethod<Any>(ShadowBluetoothDevice::class.java, this, "checkForBluetoothConnectPermission")
        val socket = ReflectionHelpers.callStaticMethod<BluetoothSocket>(
            ShadowBluetoothSocket::class.java, "create", ClassParameter.from(BluetoothDevice::class.java, device),
        )
        val engine = Elm327Adapter.engine(device.address)
        if (engine == null || uuid != SERIAL_PORT) {
            // Nothing answers: connect() ends with the error Android gives for an unreachable device.
            Shadow.extract<ShadowBluetoothSocket>(socket).setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
            socket.close()
        } else {
            Thread(Elm327Session(socket, engine), "elm327-${device.address}").apply { isDaemon = true }.start()
        }
        return socket
    }

    private companion object {
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

// The adapter's side of one socket: reads commands up to '\r', answers each ending in "\r\r>".
private class Elm327Session(private val socket: BluetoothSocket, private val engine: Elm327Engine) : Runnable {
    private val pipes = Shadow.extract<ShadowBluetoothSocket>(socket)
    private val fromApp = pipes.outputStreamSink
    private val toApp = pipes.inputStreamFeeder
    private val appSide = socket.inputStream
    private var echo = true
    private var linefeeds = false
    private var protocol = '0'
    private var last = ""

    override fun run() {
        try {
            val giveUp = System.currentTimeMillis() + 30_000
            while (!socket.isConnected) {
                if (System.currentTimeMillis() > giveUp) return
                Thread.sleep(5)
            }
            engine.sessionStarted()
            val line = StringBuilder()
            // The shadow socket's close() leaves the pipes open, so the state is polled.
            while (socket.isConnected) {
                if (fromApp.available() == 0) {
                    Thread.sleep(2)
                    continue
                }
                when (val value = fromApp.read()) {
                    -1 -> return
                    '\r'.code -> { reply(line.toString()); line.clear() }
                    '\n'.code -> Unit
                    else -> line.append(value.toChar())
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            try { toApp.close() } catch (_: IOException) {}
            try { fromApp.close() } catch (_: IOException) {}
        }
    }

    private fun reply(raw: String) {
        // An empty line repeats the previous command, as on the real adapter.
        val command = raw.replace(" ", "").uppercase().ifEmpty { last }
        last = command
        val echoed = if (echo) "$raw\r" else ""
        val answer = answer(command)
        engine.answered(command)
        val text = (echoed + answer + "\r\r").let { if (linefeeds) it.replace("\r", "\r\n") else it } + ">"
        send(text.toByteArray(Charsets.US_ASCII))
    }

    private fun answer(command: String): String {
        val pid = Regex("01([0-9A-F]{2})").matchEntire(command)?.groupValues?.get(1)?.toInt(16)
        val dtc = command == "03" || command == "07"
        return when {
            command == "ATZ" -> { echo = true; linefeeds = false; protocol = '0'; "ELM327 v1.5" }
            command == "ATI" -> "ELM327 v1.5"
            command == "ATE0" || command == "ATE1" -> { echo = command.last() == '1'; "OK" }
            command == "ATL0" || command == "ATL1" -> { linefeeds = command.last() == '1'; "OK" }
            command == "ATH0" -> "OK"
            Regex("ATSP[0-9A-C]").matches(command) -> { protocol = command.last(); "OK" }
            command == "ATDPN" -> if (protocol == '0') "A6" else protocol.toString()
            (pid != null || dtc) && protocol != '0' && protocol != '6' -> "UNABLE TO CONNECT"
            pid != null -> engine.pidData(pid)?.let { "41 %02X ".format(pid) + hex(it) } ?: "NO DATA"
            dtc -> canFrames(engine.dtcData(command.toInt(16)))
            command.length % 2 == 0 && Regex("[0-9A-F]+").matches(command) -> "NO DATA"
            else -> "?"
        }
    }

    // ISO 15765 as the ELM327 prints it without headers: a single frame holds up to 7 bytes;
    // longer replies get a 3-digit total length, then frames "0:" (6 bytes), "1:" (7 bytes), ...
    private fun canFrames(data: List<Int>): String {
        if (data.size <= 7) return hex(data)
        val chunks = listOf(data.take(6)) + data.drop(6).chunked(7).map { it + List(7 - it.size) { 0 } }
        return (listOf("%03X".format(data.size)) + chunks.mapIndexed { index, chunk -> "%X: ".format(index % 16) + hex(chunk) })
            .joinToString("\r")
    }

    private fun hex(bytes: List<Int>) = bytes.joinToString(" ") { "%02X".format(it) }

    // The pipe holds 1 KB; only what fits is written, so the writer never waits on a full pipe.
    private fun send(bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            val room = PIPE_SIZE - appSide.available()
            if (room <= 0) {
                if (!socket.isConnected) throw IOException("closed")
                Thread.sleep(2)
                continue
            }
            val count = minOf(room, bytes.size - offset)
            toApp.write(bytes, offset, count)
            toApp.flush()
            offset += count
        }
    }

    private companion object {
        const val PIPE_SIZE = 1024
    }
}
