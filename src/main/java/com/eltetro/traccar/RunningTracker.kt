/*
 * Turns location fixes into a persistent upload queue and drains it to a server, either one fix
 * per form POST or many fixes per JSON batch, reporting each server acknowledgement to listeners.
 * Fixes arrive from the continuous `source` stream and from one-shot `requestLocationNow`
 * requests. Each passes through `record`, which validates it, stabilizes it with a motion filter,
 * attaches recent history, enqueues it in the store and signals the `wake` channel. Two loops
 * drain the queue. One is woken by `wake` and sends newest first. The other sends oldest first,
 * backing off on failure, and can be woken early by `recoveryWake`. Both loops share the
 * `inFlight` claim map so that a row is never sent by both at once. `record`, the provider-change
 * reset and the acknowledgement bookkeeping all synchronize on the tracker. `close` must be called
 * to unregister callbacks, stop the loops and close the store.
 */
package com.eltetro.traccar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.eltetro.traccar.engine.Accuracy
import com.eltetro.traccar.engine.AndroidLocationSource
import com.eltetro.traccar.engine.BatchAcknowledgement
import com.eltetro.traccar.engine.BatchObservation
import com.eltetro.traccar.engine.ComponentCoroutineScope
import com.eltetro.traccar.engine.Config
import com.eltetro.traccar.engine.FusedLocationSource
import com.eltetro.traccar.engine.GpsMotionFilter
import com.eltetro.traccar.engine.GpsProviderGate
import com.eltetro.traccar.engine.GpsRecordingCadence
import com.eltetro.traccar.engine.LocationConfig
import com.eltetro.traccar.engine.LocationFilter
import com.eltetro.traccar.engine.LocationSource
import com.eltetro.traccar.engine.Position
import com.eltetro.traccar.engine.State
import com.eltetro.traccar.engine.StateStore
import com.eltetro.traccar.engine.UploadAckBuffer
import com.eltetro.traccar.engine.UploadAckRecord
import com.eltetro.traccar.engine.UploadFailure
import com.eltetro.traccar.engine.WakeLockHolder
import com.eltetro.traccar.engine.uploadFailure
import com.eltetro.traccar.engine.validateBatchAcknowledgements
import com.eltetro.traccar.obd.ObdCollector

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads ownerId, deviceId, assignmentKey, uploadUrl, uploadToken and startedAt through
 * getString/getLong, which throw when a key is missing, so construction or recording fails instead
 * of falling back to defaults.
 */
internal class RunningTracker(context: Context, val config: JSONObject) {
    internal val app = context.applicationContext
    private val scope = ComponentCoroutineScope()
    /**
     * The queue is scoped to this ownerId. Queued rows from another owner are skipped by both
     * upload paths rather than sent.
     */
    private val store = TrackingStore(context, config.getString("ownerId"), TrackingVault(context))
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Seeded with the device-wide location setting and the tracking start time. Its `update`
     * reports whether the state actually changed, and its `version` lets later code detect a newer
     * flip.
     */
    internal val providerGate = GpsProviderGate(systemGpsEnabled(), config.getLong("startedAt"))
    /**
     * Shared with the location source and the wake-lock holder, so its `enabled` flag controls
     * them both; `close` sets it to false.
     */
    private val state = StateStore(State(providerGate.enabled))
    /**
     * Held by `providersChanged` while it resets the filters, so that two quick provider flips are
     * applied one after the other.
     */
    internal val capture = Mutex()
    private val providerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Any other broadcast action is ignored.
            if (intent?.action in listOf(
                    LocationManager.PROVIDERS_CHANGED_ACTION,
                    LocationManager.MODE_CHANGED_ACTION
                )) providersChanged()
        }
    }
    /**
     * Lets `close` unregister only a receiver whose registration succeeded.
     */
    private var providerReceiverRegistered = false
    /**
     * Conflated, so a burst of recorded fixes collapses into a single pending signal and one
     * upload pass.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Cuts short the recovery loop's backoff wait. Because the channel is conflated, many signals
     * still cause only one early retry.
     */
    internal val recoveryWake = Channel<Unit>(Channel.CONFLATED)
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * When a default network becomes available, this nudges both upload loops and the OBD
     * collector instead of waiting out the backoff.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            wake.trySend(Unit)
            recoveryWake.trySend(Unit)
            obd.networkAvailable()
        }
    }
    /**
     * Acts as a concurrent set of queue row ids currently being sent. `putIfAbsent` claims a row
     * and the `finally` blocks release it; the Boolean value is never read.
     */
    private val inFlight = ConcurrentHashMap<Long, Boolean>()
    /**
     * Open requests are tracked so that `close` can disconnect them and unblock I/O threads stuck
     * in a read.
     */
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    private val ackBuffer = UploadAckBuffer(32)
    /**
     * Set when a failure classifies as REAUTHORIZE. Both upload paths then return false until
     * `resumeUploads` clears it.
     */
    @Volatile private var authorizationBlocked = false
    /**
     * Set when a batch body exceeds 64 KiB or the batch endpoint answers 404, 405 or 413. No path
     * in this class clears it, so the tracker then uses single uploads for the rest of its life.
     */
    @Volatile private var batchUnavailable = false
    /**
     * Handles fixes newer than `lastSample`.
     */
    private val motion = GpsMotionFilter()
    /**
     * Handles late fixes that are older than `lastSample`, so that an out-of-order delivery cannot
     * disturb the live filter's state.
     */
    private val historicalMotion = GpsMotionFilter()
    /**
     * Decides whether a stabilized fix is persisted; a fix it declines is still kept in `history`.
     */
    private val cadence = GpsRecordingCadence()
    /**
     * Holds compact copies of recent fixes, capped at 64. Each payload carries at most two of them
     * from the 16 s before its own timestamp.
     */
    private val history = ArrayDeque<JSONObject>()
    /**
     * Identities of recent raw fixes in insertion order, so `first()` is the oldest; capped at
     * 4,096.
     */
    private val recentSamples = LinkedHashSet<String>()
    private val sdkConfig = Config(
        serverUrl = config.getString("uploadUrl"),
        deviceId = config.getString("deviceId"),
        location = LocationConfig(Accuracy.HIGH, 0, 1, buffer = false)
    )
    internal var filter = LocationFilter(sdkConfig, state)
    /**
     * Uses the fused provider when Google Play services report SUCCESS, and the platform
     * LocationManager source otherwise.
     */
    internal val source: LocationSource = if (
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    ) FusedLocationSource(scope, context, sdkConfig, state.state) else AndroidLocationSource(scope, context, sdkConfig, state.state)

    /**
     * Restored from the persisted diagnostics snapshot so the last acknowledged fix survives a
     * restart. Later code only moves it to a larger capturedAt.
     */
    @Volatile var lastUpload: JSONObject? = TrackingDiagnostics.snapshot(app).optJSONObject("lastUpload")
        private set
    /**
     * The newest accepted fix without token, URL or history. The OBD collector reads it through
     * the lambda below.
     */
    @Volatile var lastSample: JSONObject? = null
        private set
    /**
     * The current one-shot request. While it is active, `requestLocationNow` starts no other, and
     * a provider change cancels it.
     */
    private var acquisition: Job? = null
    val obd = ObdCollector(app, config) { lastSample }
    /**
     * Monotonic time of the last fix that arrived less than 15 s after it was taken. The watchdog
     * compares against it.
     */
    @Volatile private var receivedElapsed = SystemClock.elapsedRealtime()
    /**
     * When a forced current-location request last started. The watchdog forces another once 60 s
     * have passed.
     */
    internal var refreshedElapsed = receivedElapsed

    init {
        try {
            // Seeds `history` from fixes still queued for this assignment (certain motion only,
            // last two by timestamp), so the first payloads after a restart can carry history.
            // Seeding is best effort; any error leaves history empty.
            store.peekBatch(true).map { it.payload }
                .filter { row ->
                    row.optString("assignmentKey") == config.getString("assignmentKey") &&
                        !row.optBoolean("rhMotionUncertain")
                }
                .sortedBy { it.optLong("timestamp") }
                .takeLast(2)
                .forEach { row -> history.addLast(JSONObject().apply {
                    // Copies only keys the stored row actually has.
                    for (key in listOf("lat", "lon", "timestamp", "accuracy", "speed", "bearing", "rhMotionUncertain")) if (row.has(key)) put(key, row.get(key))
                }) }
        } catch (_: Exception) {}
        // If registration fails, the loops below still run on their timers.
        try { connectivity.registerDefaultNetworkCallback(networkCallback) } catch (_: Exception) {}
        WakeLockHolder(scope, context, state.state)
        try {
            val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
                addAction(LocationManager.MODE_CHANGED_ACTION)
            }
            // Other apps cannot send to this receiver; system broadcasts still arrive.
            ContextCompat.registerReceiver(app, providerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            providerReceiverRegistered = true
        } catch (_: Exception) {}
        scope.launch { source.positions.collect { position -> record(position) } }
        // The initial request prefers the cached last location, so a first sample can arrive
        // without waiting for a new fix.
        requestLocationNow(false)
        // A watchdog that runs every 15 s. It re-reads the provider state to catch a missed
        // broadcast, and asks for a fix when none fresh has come for 15 s. Example: 20 s since the
        // last fix and 75 s since the last refresh gives `requestLocationNow(true)`; at 40 s since
        // the refresh it gives `false`.
        scope.launch {
            while (isActive) {
                delay(15_000)
                providersChanged()
                val now = SystemClock.elapsedRealtime()
                if (TrackerRuntime.canCapture() && providerGate.enabled && now - receivedElapsed >= 15_000) {
                    requestLocationNow(now - refreshedElapsed >= 60_000)
                }
            }
        }
        // The wake-driven loop sends newest first. With batching on, it waits until 5 s after the
        // previous pass ended, so a burst of fixes goes out as one batch. Example: the previous
        // pass ended at 100,000 ms and a wake arrives at 102,000 ms, so it waits 3,000 ms; a wake
        // at 106,000 ms waits 0.
        scope.launch {
            var delayUntil = 0L
            while (isActive) {
                wake.receive()
                if (batchesEnabled()) {
                    delay((delayUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0))
                }
                uploadSafely(true)
                delayUntil = SystemClock.elapsedRealtime() + 5_000
            }
        }
        // The recovery loop sends oldest first. After a success it retries after 100 ms to keep
        // draining; each failure doubles the wait within 1–30 s. Trace from the start: failures
        // wait 2 s, 4 s, 8 s, 16 s, then 30 s. After a success the next failure gives 200 ms,
        // coerced up to 1 s.
        scope.launch {
            var retryDelay = 1_000L
            var uploaded = uploadSafely(false)
            while (isActive) {
                retryDelay = if (uploaded) 100L else (retryDelay * 2).coerceIn(1_000, 30_000)
                withTimeoutOrNull(retryDelay) { recoveryWake.receive() }
                uploaded = uploadSafely(false)
            }
        }
    }

    /**
     * LocationManagerCompat reports the device-wide location setting; "GPS enabled" means this
     * setting throughout the class.
     */
    private fun systemGpsEnabled() = LocationManagerCompat.isLocationEnabled(locationManager)

    private fun JSONObject.optNonBlankString(key: String) =
        if (has(key) && !isNull(key)) optString(key).trim().takeIf(String::isNotEmpty) else null

    private fun UploadAckRecord.toJson(includeContext: Boolean) = JSONObject().apply {
        // Context fields are included only for `recentUploadAcks`, since the listener event
        // already carries them at its top level.
        if (includeContext) {
            put("ownerId", ownerId)
            put("assignmentKey", assignmentKey)
            put("deviceId", deviceId)
        }
        put("sampleId", sampleId)
        put("pointId", pointId ?: JSONObject.NULL)
        put("capturedAt", capturedAt ?: JSONObject.NULL)
        put("accepted", accepted)
        put("retryable", retryable)
        put("code", code)
        put("reason", reason ?: JSONObject.NULL)
        put("trust", trust ?: JSONObject.NULL)
        put("trustReason", trustReason ?: JSONObject.NULL)
    }

    private fun emitUploadAcks(
        ownerId: String,
        assignmentKey: String,
        deviceId: String,
        records: List<UploadAckRecord>
    ) {
        // No listener event is emitted for an empty result list. Records are buffered before the
        // listener is called, and listener errors are swallowed so they cannot fail an upload.
        if (records.isEmpty()) return
        ackBuffer.record(records)
        val event = JSONObject().apply {
            put("ownerId", ownerId)
            put("assignmentKey", assignmentKey)
            put("deviceId", deviceId)
            put("results", JSONArray().apply { records.forEach { put(it.toJson(false)) } })
        }
        try { TrackerRuntime.uploadListener?.invoke(event.toString()) } catch (_: Exception) {}
    }

    fun recentUploadAcks() = JSONArray().also { rows ->
        ackBuffer.snapshot(
            config.getString("ownerId"),
            config.getString("assignmentKey"),
            config.getString("deviceId"),
        ).forEach { rows.put(it.toJson(true)) }
    }

    private fun batchesEnabled() =
        !batchUnavailable && config.optString("batchUploadUrl").startsWith("https://")

    private fun providersChanged() {
        val enabled = systemGpsEnabled()
        // Only a real change continues. The version captured next lets this handler see whether a
        // later flip has superseded it.
        if (!providerGate.update(enabled, System.currentTimeMillis())) return
        val version = providerGate.version
        // Stops the pending one-shot request, which was made under the old provider state.
        acquisition?.cancel()
        scope.launch {
            val changed = capture.withLock {
                // A stale version or a stopped capture leaves the filters untouched.
                if (version != providerGate.version || !TrackerRuntime.canCapture()) false
                else {
                    // record changes these under the tracker's monitor, so they are reset under it too.
                    synchronized(this@RunningTracker) {
                        motion.reset()
                        historicalMotion.reset()
                        cadence.reset()
                        history.clear()
                    }
                    state.update { it.copy(enabled = enabled) }
                    // A fresh filter is built over the updated state.
                    filter = LocationFilter(sdkConfig, state)
                    TrackingDiagnostics.providerChanged(app, enabled)
                    // GPS error states are cleared only when location turns back on.
                    if (enabled && TrackerRuntime.lastError in listOf("GPS_DISABLED", "GPS_UNCERTAIN")) {
                        TrackerRuntime.lastError = null
                    }
                    true
                }
            }
            // Requests a forced fresh fix only if location is on and no newer flip happened while
            // the lock was held. This runs outside the mutex.
            if (changed && enabled && version == providerGate.version) requestLocationNow(true)
        }
    }

    /**
     * The synchronized check-then-assign of `acquisition` keeps concurrent callers from starting
     * two requests.
     */
    @Synchronized private fun requestLocationNow(refresh: Boolean) {
        if (!TrackerRuntime.canCapture() || !providerGate.enabled || acquisition?.isActive == true) return
        acquisition = scope.launch {
            // Stamped when the attempt starts, so forced refreshes stay 60 s apart even when they
            // fail.
            if (refresh) refreshedElapsed = SystemClock.elapsedRealtime()
            // Capped at 8 s. A refresh tries a current fix first and then the cached one;
            // otherwise the cached fix is tried first. Null from both, or a timeout, records
            // nothing.
            val current = withTimeoutOrNull(8_000) {
                if (refresh) source.currentLocation() ?: source.lastLocation() else source.lastLocation() ?: source.currentLocation()
            }
            if (current != null) scope.launch { record(current) }
        }
    }

    /**
     * Synchronized with the filter reset in `providersChanged` and with the acknowledgement
     * bookkeeping. A fix is rejected when it lacks coordinates, is refused by the gate, has
     * non-finite or out-of-range coordinates, predates startedAt, or lies more than 10 s in the
     * future.
     */
    @Synchronized internal fun record(observed: Position) {
        val latitude = observed.latitude ?: return
        val longitude = observed.longitude ?: return
        if (!TrackerRuntime.canCapture() || !providerGate.accepts(observed.time) ||
            !latitude.isFinite() || !longitude.isFinite() ||
            observed.time < config.getLong("startedAt") ||
            latitude !in -90.0..90.0 || longitude !in -180.0..180.0 ||
            observed.time > System.currentTimeMillis() + 10_000
        ) return
        // Raw fix identity, used to drop repeated deliveries of the same fix.
        val identity = "${observed.time}:${observed.latitude}:${observed.longitude}"
        if (identity in recentSamples) return
        // Compares against the latest accepted sample. With no sample yet the baseline is 0, so
        // the first fix counts as newer; a fix with an equal timestamp is routed to the historical
        // filter.
        val newer = observed.time > (lastSample?.optLong("timestamp") ?: 0L)
        val stabilized = (if (newer) motion else historicalMotion).process(observed)
        // Updated before the cadence check, so fixes that cadence then drops still keep the
        // watchdog quiet. A fix that is 20 s old does not count.
        if (newer && System.currentTimeMillis() - observed.time < 15_000) {
            receivedElapsed = SystemClock.elapsedRealtime()
        }
        val payload = JSONObject().apply {
            put("ownerId", config.getString("ownerId"))
            put("assignmentKey", config.getString("assignmentKey"))
            put("deviceId", config.getString("deviceId"))
            put("uploadUrl", config.getString("uploadUrl"))
            put("uploadToken", config.getString("uploadToken"))
            put("lat", stabilized.latitude)
            put("lon", stabilized.longitude)
            put("timestamp", stabilized.time)
            // Accuracy outside 0–100,000 or non-finite is sent as null.
            put("accuracy", stabilized.accuracy?.takeIf { it.isFinite() && it >= 0 && it <= 100_000 } ?: JSONObject.NULL)
            // m/s to knots, rounded to six decimals
            put("speed", stabilized.speed?.times(1.9438444924406)?.let { Math.rint(it * 1_000_000) / 1_000_000 } ?: JSONObject.NULL)
            // Bearing outside 0–360 inclusive is sent as null.
            put("bearing", stabilized.bearing?.takeIf { it.isFinite() && it >= 0 && it <= 360 } ?: JSONObject.NULL)
            put("rhMotionUncertain", stabilized.motionUncertain)
            put("rhPositionUncertain", stabilized.positionUncertain)
            put("rhMotionReason", stabilized.motionReason ?: JSONObject.NULL)
            // Uses the raw reported speed, not the stabilized one, limited to 0–1,000 m/s before
            // the m/s→km/h step. Example: 10 m/s gives 36.0.
            put("rhReportedSpeedKmh", observed.speed?.takeIf { it.isFinite() && it >= 0 && it <= 1_000 }?.times(3.6) ?: JSONObject.NULL)
            put("rhSpeedAccuracyMps", observed.speedAccuracy?.takeIf { it.isFinite() && it >= 0 && it <= 1_000 } ?: JSONObject.NULL)
            // Keeps entries with certain motion taken strictly before this fix and at most 16 s
            // earlier, then the latest two. Example: for a fix at 100,000 with entries at 83,000,
            // 90,000, 95,000 and 99,000, the entry at 83,000 is too old and 95,000 and 99,000 are
            // kept. The current fix is not in `history` yet.
            val recentHistory = history
                .filter { !it.optBoolean("rhMotionUncertain") && it.getLong("timestamp") < stabilized.time && stabilized.time - it.getLong("timestamp") <= 16_000 }
                .sortedBy { it.getLong("timestamp") }
                .takeLast(2)
            put("history", JSONArray(recentHistory))
            if (config.optBoolean("serverBehavior")) put("telemetryVersion", "2")
            // OBD data is attached, as a string, only when the collector has a reading fresh for
            // this fix time.
            obd.fresh(stabilized.time)?.let { put("obd", it.toString()) }
        }
        // Added even if cadence or the store declines the fix below, so a repeated delivery is
        // dropped either way.
        recentSamples += identity
        while (recentSamples.size > 4_096) recentSamples.remove(recentSamples.first())
        // Every valid fix enters history, including those cadence later drops. The copy uses the
        // sanitized payload values, so rejected fields stay JSON null.
        history.addLast(JSONObject().apply {
            for (key in listOf("lat", "lon", "timestamp", "accuracy", "speed", "bearing", "rhMotionUncertain")) put(key, payload.get(key))
        })
        while (history.size > 64) history.removeFirst()
        // When cadence skips the fix or the store refuses it, there is no diagnostics entry, no
        // lastSample update and no upload wake.
        if (!cadence.record(stabilized) || !store.enqueue(payload)) return
        if (newer && System.currentTimeMillis() - stabilized.time < 15_000) {
            receivedElapsed = SystemClock.elapsedRealtime()
        }
        TrackingDiagnostics.captured(app, stabilized.time)
        // A successful enqueue proves the queue has room again.
        if (TrackerRuntime.lastError == "TRACKING_QUEUE_FULL") TrackerRuntime.lastError = null
        // Only newer fixes update the visible state. Late fixes are stored and uploaded but never
        // replace `lastSample` or the GPS_UNCERTAIN status.
        if (newer) {
            when {
                stabilized.positionUncertain -> TrackerRuntime.lastError = "GPS_UNCERTAIN"
                TrackerRuntime.lastError == "GPS_UNCERTAIN" -> TrackerRuntime.lastError = null
            }
            // A copy made through a string round trip, so removing the token, URL and history
            // leaves the queued payload intact. speedKmh is derived from the stabilized speed in
            // m/s.
            lastSample = JSONObject(payload.toString()).apply {
                remove("uploadToken"); remove("uploadUrl"); remove("history")
                put("speedKmh", stabilized.speed?.times(3.6) ?: JSONObject.NULL)
            }
            try { TrackerRuntime.listener?.invoke(lastSample.toString()) } catch (_: Exception) {}
        }
        wake.trySend(Unit)
    }

    /**
     * Coroutine cancellation uses this exception type and is rethrown so `close` can stop the
     * loops. Any other failure becomes a retry error and false, which makes the recovery loop back
     * off.
     */
    private suspend fun uploadSafely(newestFirst: Boolean) = try {
        if (batchesEnabled()) uploadBatch(newestFirst) else upload(newestFirst)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        TrackerRuntime.lastError = "TRACKING_UPLOAD_RETRY"
        false
    }

    /**
     * Returns true when the queue made progress, meaning some row was accepted or finally
     * rejected.
     */
    private suspend fun uploadBatch(newestFirst: Boolean) = withContext(Dispatchers.IO) {
        if (!TrackerRuntime.canCapture() || authorizationBlocked) return@withContext false
        val claimed = store.peekBatch(newestFirst)
        val anchor = claimed.firstOrNull()?.payload ?: return@withContext false
        // A batch anchored on another owner's row is abandoned. An anchor with a different
        // uploadUrl is handed to the single-upload path, which posts each row to its own stored
        // URL.
        for (key in listOf("ownerId", "uploadUrl")) if (anchor.getString(key) != config.getString(key)) {
            return@withContext if (key == "uploadUrl") upload(newestFirst) else false
        }
        // The recovery path leaves small, young batches to the wake loop. Example: 3 rows with an
        // anchor 2 s old returns false; 10 rows, or an anchor at least 5 s old, proceeds.
        if (!newestFirst && claimed.size < 10 && System.currentTimeMillis() - anchor.getLong("timestamp") < 5_000) {
            return@withContext false
        }
        // Only rows matching the anchor's owner, device, assignment, URL and token are sent, so
        // one bearer token and one id cover the request. Rows already claimed by the other loop
        // are skipped, and the ones claimed here are ordered by timestamp.
        val eligible = claimed.asSequence()
            .filter { row -> listOf("ownerId", "deviceId", "assignmentKey", "uploadUrl", "uploadToken")
                .all { key -> row.payload.getString(key) == anchor.getString(key) } }
            .filterNot { inFlight.putIfAbsent(it.id, true) != null }
            .sortedBy { it.payload.getLong("timestamp") }
            .toList()
        // Nothing was claimed, so there is nothing to release.
        if (eligible.isEmpty()) return@withContext false
        var connection: HttpURLConnection? = null
        var deadline: ScheduledFuture<*>? = null
        try {
            // Each observation is keyed by its queue row id as a string. Absent or null fields are
            // omitted, and history is nested as JSON text rather than as an array.
            val body = JSONObject().put("version", 1).put("id", anchor.getString("deviceId"))
                .put("observations", JSONArray(eligible.map { row ->
                    JSONObject().put("sampleId", row.id.toString()).apply {
                        for (key in listOf("lat", "lon", "timestamp", "accuracy", "speed", "bearing", "history", "telemetryVersion", "rhMotionUncertain", "rhPositionUncertain", "rhMotionReason", "rhReportedSpeedKmh", "rhSpeedAccuracyMps", "obd")) {
                            if (!row.payload.has(key) || row.payload.isNull(key)) continue
                            put(key, if (key == "history") row.payload.get(key).toString() else row.payload.get(key))
                        }
                    }
                }))
            val current = (URL(config.getString("batchUploadUrl")).openConnection() as HttpURLConnection).also {
                connection = it
                connections += it
                // A hard 30 s deadline disconnects the request at whatever stage it has reached,
                // bounding the total time beyond the per-phase timeouts.
                deadline = uploadDeadlines.schedule({ it.disconnect() }, 30_000, TimeUnit.MILLISECONDS)
            }
            current.apply {
                // A redirect comes back as a non-200 status and is handled as a failure.
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 30_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${anchor.getString("uploadToken")}")
                setRequestProperty("Content-Type", "application/json")
            }
            val bytes = body.toString().toByteArray()
            // An oversize body disables batching for good; later passes use single uploads.
            if (bytes.size > 65_536) {
                batchUnavailable = true
                return@withContext false
            }
            // Checked right before any bytes go out, so nothing is sent after `close` or after
            // capture stops.
            currentCoroutineContext().ensureActive()
            if (!TrackerRuntime.canCapture()) return@withContext false
            current.setFixedLengthStreamingMode(bytes.size)
            current.outputStream.use { it.write(bytes) }
            if (current.responseCode != 200) {
                // These statuses mean the batch endpoint cannot take this request, so the tracker
                // falls back to single uploads.
                if (current.responseCode in listOf(404, 405, 413)) batchUnavailable = true
                // Reads the error body up to 8 KiB. An unreadable or non-JSON body gives a null
                // code.
                val code = try { current.errorStream?.use { JSONObject(readBytesBounded(it, 8_192).decodeToString()).optString("code") } } catch (_: Exception) { null }
                if (uploadFailure(current.responseCode, code) == UploadFailure.REAUTHORIZE) {
                    authorizationBlocked = true
                }
                // The server code is surfaced only when it matches the TRACCAR_ pattern; anything
                // else becomes the generic retry error.
                TrackerRuntime.lastError = code?.takeIf { it.matches(Regex("TRACCAR_[A-Z_]+")) }
                    ?: "TRACKING_UPLOAD_RETRY"
                return@withContext false
            }
            // Reads the response up to 32 KiB; it must hold data.version 1, and any other version
            // leaves every row queued.
            val data = JSONObject(current.inputStream.use { readBytesBounded(it, 32_768) }.decodeToString())
                .getJSONObject("data")
            if (data.getInt("version") != 1) return@withContext false
            val rows = data.getJSONArray("results")
            // A missing `retryable` defaults to true and a missing `code` to "".
            val acks = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                BatchAcknowledgement(
                    id = row.getString("sampleId"),
                    accepted = row.getBoolean("accepted"),
                    timestamp = if (row.isNull("capturedAt")) null else row.getLong("capturedAt"),
                    latitude = if (row.isNull("latitude")) null else row.getDouble("latitude"),
                    longitude = if (row.isNull("longitude")) null else row.getDouble("longitude"),
                    retryable = row.optBoolean("retryable", true),
                    code = row.optString("code"),
                    pointId = row.optNonBlankString("pointId"),
                    trust = row.optNonBlankString("trust"),
                    trustReason = row.optNonBlankString("trustReason"),
                    reason = row.optNonBlankString("reason")
                )
            }
            val observations = eligible.map { row ->
                BatchObservation(row.id.toString(), row.payload.getLong("timestamp"), row.payload.getDouble("lat"), row.payload.getDouble("lon"))
            }
            // If the acknowledgements do not match the device and the observations sent, the whole
            // response is ignored and every row stays queued for a later resend.
            if (!validateBatchAcknowledgements(anchor.getString("deviceId"), data.getString("deviceUniqueId"), observations, acks)) {
                return@withContext false
            }
            val accepted = acks.filter { it.accepted }
            // Row ids are parsed back from the sampleId strings.
            store.acknowledgeBatch(accepted.map { it.id.toLong() })
            // A non-retryable rejection is retained only when its code, classified as a 400
            // failure, yields RETAIN_REJECTED. Other non-retryable codes are neither acknowledged
            // nor retained here.
            acks.filter { !it.accepted && !it.retryable }.forEach { ack ->
                if (uploadFailure(HttpURLConnection.HTTP_BAD_REQUEST, ack.code) == UploadFailure.RETAIN_REJECTED) {
                    store.retainRejected(ack.id.toLong(), ack.code)
                }
            }
            // Runs under the tracker monitor because `lastUpload` is compared and replaced. The
            // OBD collector hears about every accepted row before the assignment check. An
            // accepted ack without capturedAt throws here.
            synchronized(this@RunningTracker) {
                accepted.forEach { ack ->
                    eligible.firstOrNull { it.id.toString() == ack.id }?.let { obd.acknowledgeGps(it.payload) }
                    val capturedAt = checkNotNull(ack.timestamp)
                    // lastUpload and diagnostics follow only the current assignment, and
                    // lastUpload only moves forward in capturedAt.
                    if (anchor.getString("assignmentKey") != config.getString("assignmentKey")) return@forEach
                    TrackingDiagnostics.acknowledged(app, capturedAt)
                    if (capturedAt > (lastUpload?.optLong("capturedAt") ?: 0)) {
                        lastUpload = JSONObject().put("capturedAt", capturedAt).put("receivedAt", System.currentTimeMillis())
                    }
                }
            }
            // capturedAt falls back to the timestamp that was sent, and retryable is reported only
            // for rejected rows.
            val ackRecords = acks.map { ack ->
                val observation = observations.firstOrNull { it.id == ack.id }
                UploadAckRecord(
                    ownerId = anchor.getString("ownerId"),
                    assignmentKey = anchor.getString("assignmentKey"),
                    deviceId = anchor.getString("deviceId"),
                    sampleId = ack.id,
                    pointId = ack.pointId,
                    capturedAt = ack.timestamp ?: observation?.timestamp,
                    accepted = ack.accepted,
                    retryable = !ack.accepted && ack.retryable,
                    code = ack.code,
                    reason = ack.reason,
                    trust = ack.trust,
                    trustReason = ack.trustReason,
                )
            }
            emitUploadAcks(anchor.getString("ownerId"), anchor.getString("assignmentKey"), anchor.getString("deviceId"), ackRecords)
            // Any retryable rejection keeps the retry error. Otherwise earlier upload errors are
            // cleared.
            if (acks.any { !it.accepted && it.retryable }) {
                TrackerRuntime.lastError = "TRACKING_UPLOAD_RETRY"
            } else if (TrackerRuntime.lastError == "TRACKING_UPLOAD_RETRY" || TrackerRuntime.lastError?.startsWith("TRACCAR_") == true) {
                TrackerRuntime.lastError = null
            }
            // A batch of nothing but retryable rejections returns false, so the recovery loop
            // backs off.
            accepted.isNotEmpty() || acks.any { !it.retryable }
        } finally {
            // Cancels the deadline, closes the connection and releases every claimed row, on
            // success and failure alike.
            deadline?.cancel(false)
            connection?.disconnect()
            connection?.let(connections::remove)
            eligible.forEach { inFlight.remove(it.id) }
        }
    }

    private suspend fun upload(newestFirst: Boolean) = withContext(Dispatchers.IO) {
        if (!TrackerRuntime.canCapture() || authorizationBlocked) return@withContext false
        val claimed = store.peek(newestFirst) ?: return@withContext false
        // A row already being sent by the other loop is skipped.
        if (inFlight.putIfAbsent(claimed.id, true) != null) return@withContext false
        val payload = claimed.payload
        // A row belonging to another owner is released and left in the queue.
        if (payload.getString("ownerId") != config.getString("ownerId")) {
            inFlight.remove(claimed.id)
            return@withContext false
        }
        // Opening can fail before the try/finally below is entered, so the claim is released here
        // before rethrowing.
        val connection = try {
            URL(payload.getString("uploadUrl")).openConnection() as HttpURLConnection
        } catch (error: Exception) {
            inFlight.remove(claimed.id)
            throw error
        }
        connections += connection
        // A 12 s hard cap on the whole request, on top of the 8 s phase timeouts.
        val deadline = uploadDeadlines.schedule({ connection.disconnect() }, 12_000, TimeUnit.MILLISECONDS)
        try {
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 8_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${payload.getString("uploadToken")}")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            val values = linkedMapOf("id" to payload.getString("deviceId"))
            // Fields follow id in a fixed order. Absent or null fields are omitted, and values are
            // stringified, so history is sent as JSON array text and booleans as "true"/"false".
            for (key in listOf("lat", "lon", "timestamp", "accuracy", "speed", "bearing", "history", "telemetryVersion", "rhMotionUncertain", "rhPositionUncertain", "rhMotionReason", "rhReportedSpeedKmh", "rhSpeedAccuracyMps", "obd")) if (!payload.isNull(key) && payload.has(key)) values[key] = payload.get(key).toString()
            val body = values.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
            val bytes = body.toByteArray()
            currentCoroutineContext().ensureActive()
            if (!TrackerRuntime.canCapture()) return@withContext false
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            // A 200 status alone is not enough. The body must report accepted, echo the same
            // device id and return capturedAt equal to the fix timestamp; otherwise the row stays
            // queued and the call returns false.
            if (connection.responseCode == 200) {
                val data = JSONObject(connection.inputStream.use { readBytesBounded(it, 8_192) }.decodeToString()).getJSONObject("data")
                if (!data.getBoolean("accepted") || data.getString("deviceUniqueId") != payload.getString("deviceId") ||
                    data.getLong("capturedAt") != payload.getLong("timestamp")) return@withContext false
                store.acknowledge(claimed.id)
                obd.acknowledgeGps(payload)
                // `lastUpload` advances only for the current assignment and only to a later
                // capturedAt.
                synchronized(this@RunningTracker) {
                    if (payload.getString("assignmentKey") == config.getString("assignmentKey") &&
                        payload.getLong("timestamp") > (lastUpload?.optLong("capturedAt") ?: 0)) {
                        lastUpload = JSONObject()
                            .put("capturedAt", payload.getLong("timestamp"))
                            .put("receivedAt", System.currentTimeMillis())
                    }
                    if (payload.getString("assignmentKey") == config.getString("assignmentKey")) {
                        TrackingDiagnostics.acknowledged(app, payload.getLong("timestamp"))
                    }
                }
                val ownerId = payload.getString("ownerId")
                val assignmentKey = payload.getString("assignmentKey")
                val deviceId = payload.getString("deviceId")
                // Success is reported as a non-retryable record with an empty code.
                emitUploadAcks(
                    ownerId,
                    assignmentKey,
                    deviceId,
                    listOf(
                        UploadAckRecord(
                            ownerId = ownerId,
                            assignmentKey = assignmentKey,
                            deviceId = deviceId,
                            sampleId = claimed.id.toString(),
                            pointId = data.optNonBlankString("pointId"),
                            capturedAt = payload.getLong("timestamp"),
                            accepted = true,
                            retryable = false,
                            code = "",
                            reason = null,
                            trust = data.optNonBlankString("trust"),
                            trustReason = data.optNonBlankString("trustReason"),
                        ),
                    ),
                )
                if (TrackerRuntime.lastError == "TRACKING_UPLOAD_RETRY" || TrackerRuntime.lastError?.startsWith("TRACCAR_") == true) {
                    TrackerRuntime.lastError = null
                }
                true
            } else {
                val responseJson = try {
                    connection.errorStream?.use { JSONObject(readBytesBounded(it, 8_192).decodeToString()) }
                } catch (_: Exception) {
                    null
                }
                val code = responseJson?.optNonBlankString("code")
                val reason = responseJson?.optNonBlankString("reason")
                // The error is recorded before classification, so every non-200 outcome surfaces
                // it, even a retained rejection.
                TrackerRuntime.lastError = code?.takeIf { it.matches(Regex("TRACCAR_[A-Z_]+")) }
                    ?: "TRACKING_UPLOAD_RETRY"
                val ownerId = payload.getString("ownerId")
                val assignmentKey = payload.getString("assignmentKey")
                val deviceId = payload.getString("deviceId")
                // REAUTHORIZE stops both upload paths. RETAIN_REJECTED keeps the row as rejected,
                // with the server code or UPLOAD_TOO_LARGE, and returns true because the queue
                // progressed. RETRY emits a retryable record and returns false. Any other outcome
                // returns false without a record.
                when (uploadFailure(connection.responseCode, code)) {
                    UploadFailure.REAUTHORIZE -> {
                        authorizationBlocked = true
                        false
                    }
                    UploadFailure.RETAIN_REJECTED -> {
                        val rejectionCode = code?.takeIf { it.matches(Regex("TRACCAR_[A-Z_]+")) }
                            ?: "UPLOAD_TOO_LARGE"
                        store.retainRejected(claimed.id, rejectionCode)
                        emitUploadAcks(
                            ownerId,
                            assignmentKey,
                            deviceId,
                            listOf(
                                UploadAckRecord(
                                    ownerId = ownerId,
                                    assignmentKey = assignmentKey,
                                    deviceId = deviceId,
                                    sampleId = claimed.id.toString(),
                                    pointId = null,
                                    capturedAt = payload.getLong("timestamp"),
                                    accepted = false,
                                    retryable = false,
                                    code = rejectionCode,
                                    reason = reason,
                                    trust = null,
                                    trustReason = null,
                                ),
                            ),
                        )
                        true
                    }
                    UploadFailure.RETRY -> {
                        val retryCode = code ?: "TRACKING_UPLOAD_RETRY"
                        emitUploadAcks(
                            ownerId,
                            assignmentKey,
                            deviceId,
                            listOf(
                                UploadAckRecord(
                                    ownerId = ownerId,
                                    assignmentKey = assignmentKey,
                                    deviceId = deviceId,
                                    sampleId = claimed.id.toString(),
                                    pointId = null,
                                    capturedAt = payload.getLong("timestamp"),
                                    accepted = false,
                                    retryable = true,
                                    code = retryCode,
                                    reason = reason,
                                    trust = null,
                                    trustReason = null,
                                ),
                            ),
                        )
                        false
                    }
                    else -> false
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            TrackerRuntime.lastError = "TRACKING_UPLOAD_RETRY"
            false
        } finally {
            // Cancels the deadline, closes the connection and releases the claim, whether the
            // upload succeeded or failed.
            deadline.cancel(false)
            connection.disconnect()
            connections.remove(connection)
            inFlight.remove(claimed.id)
        }
    }

    fun pending() = store.count()
    fun gpsEnabled() = providerGate.enabled
    fun gpsStatus(): JSONObject = JSONObject()
        .put("enabled", providerGate.enabled)
        .put("enabledAt", providerGate.enabledAt)
        .put("changes", providerGate.version)
    fun rejected() = store.rejectedCount()
    /**
     * Clears the authorization block and wakes only the newest-first loop; the recovery loop
     * resumes when its current wait ends.
     */
    fun resumeUploads() {
        authorizationBlocked = false
        obd.reauthorize()
        wake.trySend(Unit)
    }
    /**
     * Asks for a forced fresh fix and nudges both upload loops and the OBD collector.
     */
    fun onTaskRemoved() {
        requestLocationNow(true)
        wake.trySend(Unit)
        recoveryWake.trySend(Unit)
        obd.wake()
    }

    /**
     * Order matters. Callbacks are removed first so nothing new is triggered, and disabling the
     * state lets the source and wake lock react. Open connections are disconnected so that blocked
     * reads return, then all coroutines are cancelled and awaited, finally blocks included. The
     * store is closed last, after nothing can still write to it.
     */
    suspend fun close() {
        obd.close()
        if (providerReceiverRegistered) try { app.unregisterReceiver(providerReceiver) } catch (_: Exception) {}
        try { connectivity.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        state.update { it.copy(enabled = false) }
        connections.forEach(HttpURLConnection::disconnect)
        scope.coroutineContext[Job]?.cancelAndJoin()
        store.close()
    }

    fun needsAuthorization() = authorizationBlocked
}
