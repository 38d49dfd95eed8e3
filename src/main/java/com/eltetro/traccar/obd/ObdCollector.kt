package com.eltetro.traccar.obd

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.eltetro.traccar.readBytesBounded
import com.eltetro.traccar.uploadDeadlines

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads engine values from the ELM327 adapter saved for the running assignment, queues each round
 * as a sample in ObdStore and uploads the queue in batches to obdUploadUrl. close() stops both.
 */
internal class ObdCollector(context: Context, private val config: JSONObject, private val lastGps: () -> JSONObject?) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = ObdStore(app, config.getString("ownerId"))
    private val signal = ObdReconnectSignal()
    // Conflated, so a burst of samples or network events causes one upload round.
    private val uploads = Channel<Unit>(Channel.CONFLATED)
    // The last 32 samples, oldest first, for fresh().
    private val captures = ArrayDeque<JSONObject>()
    @Volatile private var address = savedAddress(app, config)
    @Volatile private var connection: Elm327Connection? = null
    @Volatile private var request: HttpURLConnection? = null
    @Volatile private var connected = false
    @Volatile private var protocol: Int? = null
    @Volatile private var latest: JSONObject? = null
    @Volatile private var authorizationBlocked = false

    init {
        scope.launch { collect() }
        // After progress the next round follows shortly, so a backlog drains. Otherwise the wait
        // doubles from 5 s up to 60 s; a new sample, a network or reauthorize() cuts it short.
        scope.launch {
            var backoff = 5_000L
            while (true) {
                val progress = try {
                    upload()
                } catch (_: Exception) {
                    currentCoroutineContext().ensureActive()
                    false
                }
                if (progress) {
                    backoff = 5_000L
                    delay(1_000)
                } else {
                    withTimeoutOrNull(backoff) { uploads.receive() }
                    backoff = (backoff * 2).coerceAtMost(60_000)
                }
            }
        }
    }

    fun wake() = signal.wake()

    fun networkAvailable() {
        uploads.trySend(Unit)
    }

    fun reauthorize() {
        authorizationBlocked = false
        uploads.trySend(Unit)
    }

    fun snapshot(): JSONObject {
        val (pending, rejected) = store.counts()
        return JSONObject()
            .put("selectedAddress", address ?: JSONObject.NULL)
            .put("state", blocker() ?: if (connected) "CONNECTED" else "CONNECTING")
            .put("sample", latest ?: JSONObject.NULL)
            .put("protocol", protocol ?: JSONObject.NULL)
            .put("pending", pending)
            .put("rejected", rejected)
    }

    fun select(address: String?, assignmentKey: String) {
        preferences(app).edit().apply {
            if (address == null) remove(KEY_PREFIX + assignmentKey) else putString(KEY_PREFIX + assignmentKey, address)
        }.apply()
        if (assignmentKey != config.getString("assignmentKey") || address == this.address) return
        // The address is set before the close, so a loop that has just opened a connection to the
        // old address either has it closed here or sees the new address before connecting.
        this.address = address
        signal.wake()
        connection?.close()
    }

    // The capture taken at or shortly before time, if any.
    fun fresh(time: Long): JSONObject? = synchronized(captures) {
        obdSnapshotIndex(captures.map { it.getLong("capturedAt") }, time)?.let { captures[it] }
    }

    // An accepted GPS row delivered its OBD sample, so the sample leaves the OBD queue.
    fun acknowledgeGps(payload: JSONObject) {
        val sample = payload.optString("obd").takeIf { it.isNotEmpty() } ?: return
        try {
            store.acknowledge(JSONObject(sample).getString("sampleId"))
        } catch (_: Exception) {
        }
    }

    fun close() {
        scope.cancel()
        connection?.close()
        request?.disconnect()
        store.close()
    }

    // Why the loop cannot connect now, or null when it can.
    private fun blocker(): String? = when {
        address == null || !config.optString("obdUploadUrl").startsWith("https://") -> "IDLE"
        !hasPermission(app) -> "PERMISSION_REQUIRED"
        adapter(app)?.isEnabled != true -> "BLUETOOTH_OFF"
        else -> null
    }

    private suspend fun collect() {
        var retry = 1_000L
        while (true) {
            val generation = signal.generation
            val address = address
            val adapter = adapter(app)
            if (blocker() != null || address == null || adapter == null) {
                signal.await(30_000, generation)
                continue
            }
            try {
                poll(adapter, address) { retry = 1_000L }
            } catch (_: Exception) {
                // Only the scope's own cancellation ends the loop; a closed socket is a failure.
                currentCoroutineContext().ensureActive()
            } finally {
                connection?.close()
                connection = null
                connected = false
                protocol = null
            }
            signal.await(retry, generation)
            retry = (retry * 2).coerceAtMost(60_000)
        }
    }

    private suspend fun poll(adapter: BluetoothAdapter, address: String, connectedNow: () -> Unit) {
        val elm = Elm327Connection(adapter, address)
        connection = elm
        if (this.address != address) return
        elm.connect()
        connected = true
        connectedNow()
        for (command in listOf("ATZ", "ATE0", "ATL0", "ATH0", "ATSP0")) elm.command(command)
        // 0120 is asked only when 0x20 is supported, 0140 only when 0x40 is.
        val supported = mutableSetOf<Int>()
        for (base in listOf(0x00, 0x20, 0x40)) {
            if (base != 0x00 && base !in supported) break
            // The first request may wait for the adapter's protocol search.
            supported += Elm327Protocol.supported(elm.command("01%02X".format(base), if (base == 0x00) 10_000 else 3_000), base) ?: break
        }
        val pids = Elm327Protocol.pids.filter { it.pid in supported }
        check(pids.isNotEmpty()) { "OBD_NO_PIDS" }
        val number = Elm327Diagnostics.protocol(elm.command("ATDPN"))
        protocol = number
        // Protocols 6 to 9 are the ISO 15765 CAN ones.
        val can = number in 6..9
        val due = mutableMapOf<Int, Long>()
        var codesDue = 0L
        var stored: List<String>? = null
        var pending: List<String>? = null
        // A new selection, Bluetooth off or a withdrawn permission ends the session.
        while (this.address == address && blocker() == null) {
            val values = JSONObject()
            for (pid in Elm327Protocol.duePids(pids, due, SystemClock.elapsedRealtime())) {
                val decoded = Elm327Protocol.decode(pid, elm.command(pid.command))
                due[pid.pid] = SystemClock.elapsedRealtime() + pid.intervalMs
                decoded?.forEach { (key, value) -> values.put(key, value) }
            }
            // Trouble codes on the first round and then every 60 s; a failed read keeps the last.
            if (SystemClock.elapsedRealtime() >= codesDue) {
                codesDue = SystemClock.elapsedRealtime() + 60_000
                Elm327Diagnostics.decode(elm.command("03"), 3, can)?.let { stored = it }
                Elm327Diagnostics.decode(elm.command("07"), 7, can)?.let { pending = it }
            }
            if (values.length() > 0) capture(values, stored, pending)
            delay(250)
        }
    }

    private fun capture(values: JSONObject, stored: List<String>?, pending: List<String>?) {
        val sample = JSONObject()
            .put("sampleId", UUID.randomUUID().toString())
            .put("capturedAt", System.currentTimeMillis())
            .put("deviceId", config.getString("deviceId"))
            .put("assignmentKey", config.getString("assignmentKey"))
            .put("values", values)
        stored?.let { sample.put("storedCodes", JSONArray(it)) }
        pending?.let { sample.put("pendingCodes", JSONArray(it)) }
        lastGps()?.let { gps ->
            sample.put("lat", gps.get("lat")).put("lon", gps.get("lon")).put("gpsTimestamp", gps.get("timestamp"))
        }
        latest = sample
        synchronized(captures) {
            captures.addLast(sample)
            while (captures.size > 32) captures.removeFirst()
        }
        // A full queue only skips the sample.
        try {
            store.enqueue(sample)
        } catch (_: Exception) {
            return
        }
        uploads.trySend(Unit)
    }

    // Sends the oldest queued samples of one device and assignment; true when any row was settled.
    private fun upload(): Boolean {
        val url = config.optString("obdUploadUrl")
        if (authorizationBlocked || !url.startsWith("https://")) return false
        val claimed = store.batch(false)
        val anchor = claimed.firstOrNull()?.payload ?: return false
        val rows = claimed.filter { row ->
            listOf("deviceId", "assignmentKey").all { row.payload.optString(it) == anchor.optString(it) }
        }
        val bytes = JSONObject()
            .put("version", 1)
            .put("id", anchor.getString("deviceId"))
            .put("assignmentKey", anchor.getString("assignmentKey"))
            .put("samples", JSONArray(rows.map { it.payload }))
            .toString().toByteArray()
        val connection = URL(url).openConnection() as HttpURLConnection
        request = connection
        // Hard 30 s limit over the socket timeouts.
        val deadline = uploadDeadlines.schedule({ connection.disconnect() }, 30_000, TimeUnit.MILLISECONDS)
        try {
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 30_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${config.getString("uploadToken")}")
                setRequestProperty("Content-Type", "application/json")
                setFixedLengthStreamingMode(bytes.size)
            }
            connection.outputStream.use { it.write(bytes) }
            if (connection.responseCode == 401) authorizationBlocked = true
            if (connection.responseCode != 200) return false
            val data = JSONObject(connection.inputStream.use { readBytesBounded(it, 32_768) }.decodeToString())
                .getJSONObject("data")
            if (data.getInt("version") != 1 || data.getString("deviceUniqueId") != anchor.getString("deviceId")) return false
            val sent = rows.map { it.id }.toSet()
            val results = data.getJSONArray("results")
            var progress = false
            for (index in 0 until results.length()) {
                val result = results.getJSONObject(index)
                val id = result.getString("sampleId").takeIf { it in sent } ?: continue
                when {
                    result.getBoolean("accepted") -> store.acknowledge(id)
                    !result.optBoolean("retryable", true) -> store.reject(id, result.optString("code"))
                    else -> continue
                }
                progress = true
            }
            return progress
        } finally {
            deadline.cancel(false)
            connection.disconnect()
            request = null
        }
    }

    companion object {
        private const val PREFERENCES = "eltetro-obd"
        private const val KEY_PREFIX = "address:"

        private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        private fun adapter(context: Context): BluetoothAdapter? =
            context.getSystemService(BluetoothManager::class.java)?.adapter

        fun hasPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        fun savedAddress(context: Context, config: JSONObject): String? =
            preferences(context).getString(KEY_PREFIX + config.getString("assignmentKey"), null)

        // The bonded devices as a JSON array of {name, address}.
        fun paired(context: Context): String {
            if (!hasPermission(context)) throw IllegalStateException("OBD_PERMISSION_REQUIRED")
            val adapter = adapter(context) ?: throw IllegalStateException("OBD_BLUETOOTH_UNAVAILABLE")
            return JSONArray(adapter.bondedDevices.orEmpty().map { device ->
                JSONObject().put("name", device.name ?: JSONObject.NULL).put("address", device.address)
            }).toString()
        }
    }
}
