/*
 * Controls the life of background tracking from one process-wide object. It starts, restores,
 * stops and purges a RunningTracker and reports status as a JSON string. start saves the config
 * and requests the foreground service, then waits up to 15 seconds on the gate from
 * foreground.request(). restore builds the tracker only for the service that owns that gate.
 * start, restore, stop, purge and selectObd run under one mutex. The volatile flags are read
 * without it by isRunning, canCapture and snapshot. When the service fails or is destroyed,
 * permission is cleared at once, and the tracker closes later on a background coroutine.
 */
package com.eltetro.traccar

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.eltetro.traccar.engine.ForegroundServiceGate
import com.eltetro.traccar.obd.ObdCollector
import com.eltetro.traccar.obd.ObdStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared scheduler with one daemon thread. removeOnCancelPolicy drops cancelled tasks from the
 * work queue immediately instead of keeping them until their delay ends.
 */
internal val uploadDeadlines = ScheduledThreadPoolExecutor(1) { work ->
    Thread(work, "acme-traccar-deadline").apply { isDaemon = true }
}.apply { removeOnCancelPolicy = true }

/**
 * Reads the stream to its end into memory and throws IllegalStateException once the total would
 * pass limit bytes. Example with limit 1500: the first 1024-byte read passes, but a second read of
 * 600 bytes would make 1624, so it fails before being written. The stream is not closed here.
 */
internal fun readBytesBounded(stream: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var count: Int
    while (stream.read(buffer).also { count = it } >= 0) {
        check(output.size() + count <= limit)
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

object TrackerRuntime {
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed cleanup coroutine from cancelling the others that
     * serviceDestroyed launches.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val foreground = ForegroundServiceGate()
    /**
     * Cleared before any teardown and on start failure. It is set only after the config has been
     * saved and bound. Both canCapture and isRunning require it.
     */
    @Volatile internal var permitted = false
    /**
     * Changed only while holding the mutex, including the delayed close in serviceDestroyed.
     */
    @Volatile private var runtime: RunningTracker? = null
    /**
     * Written from several threads without the mutex, so the latest write wins. snapshot may
     * report a live status in its place.
     */
    @Volatile var lastError: String? = null
    @Volatile var listener: ((String) -> Unit)? = null
    @Volatile var uploadListener: ((String) -> Unit)? = null

    /**
     * Validates the config, then does one of two things. If the same config is already running, it
     * resumes uploads. Otherwise it tears down the old state and requests the foreground service.
     * start never builds a RunningTracker; restore does. It throws IllegalArgumentException for a
     * non-https uploadUrl or mismatched derived URLs, and TimeoutCancellationException when the
     * gate is not done within 15 seconds.
     */
    suspend fun start(context: Context, config: JSONObject) {
        val gate = mutex.withLock {
            val upload = config.getString("uploadUrl")
            require(upload.startsWith("https://"))
            // Derived URLs must match exactly. Example: an uploadUrl ending in /api/positions/
            // requires an obdUploadUrl ending in /api/obd/batch and a batchUploadUrl ending in
            // /api/positions/batch.
            if (config.has("obdUploadUrl")) require(config.getString("obdUploadUrl") == Regex("/positions/?$").replace(upload, "/obd/batch"))
            if (config.has("batchUploadUrl")) require(config.getString("batchUploadUrl") == upload.trimEnd('/') + "/batch")
            val current = runtime
            // Same configuration already running: only resume uploads.
            if (current != null && current.config.toString() == config.toString() && isRunning()) {
                // This return leaves start itself, so the 15-second wait below is skipped.
                current.resumeUploads()
                return
            }
            // Permission is dropped before the old tracker closes, so canCapture and isRunning
            // report false throughout the teardown.
            permitted = false
            current?.close()
            runtime = null
            val application = context.applicationContext
            // The config is saved before permission is granted, and restore reads the config back
            // from the vault.
            TrackingVault(application).save(config)
            TrackingDiagnostics.bind(application, config)
            permitted = true
            // If starting the service throws, permission is revoked and the gate fails with that
            // exception. The await below then rethrows it instead of running out the timeout.
            foreground.request().also {
                try {
                    ContextCompat.startForegroundService(application, Intent(application, TrackingService::class.java))
                } catch (failure: Exception) {
                    permitted = false
                    lastError = "TRACKING_START_FAILED"
                    it.completeExceptionally(failure)
                }
            }
        }
        // Wait for the service to reach the foreground.
        withTimeout(15_000) { gate.await() }
    }

    fun foregroundReady(service: Any) {
        foreground.foregroundReady(service)
    }

    /**
     * isRunning also needs a built tracker; canCapture below only needs permission and an active
     * service.
     */
    fun isRunning() = permitted && foreground.active && runtime != null

    fun canCapture() = permitted && foreground.active

    /**
     * Asks for the service only when nothing is running and the vault still returns an active
     * config.
     */
    fun requestRestore(context: Context) {
        if (isRunning()) return
        if (TrackingVault(context).active() == null) return
        ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
    }

    fun wakeObd() {
        runtime?.obd?.wake()
    }

    /**
     * Acts only for the service that owns the gate and only when the vault holds an active config.
     * Otherwise it returns without marking anything started. An existing, still-permitted tracker
     * is kept. In any other case, the old tracker is closed, a fresh one is built and lastError is
     * cleared.
     */
    suspend fun restore(context: Context, service: Any) {
        mutex.withLock {
            if (!foreground.owns(service)) return@withLock
            val application = context.applicationContext
            val config = TrackingVault(application).active() ?: return@withLock
            if (runtime == null || !permitted) {
                runtime?.close()
                runtime = null
                TrackingDiagnostics.bind(application, config)
                permitted = true
                runtime = RunningTracker(application, config)
                lastError = null
                TrackingDiagnostics.serviceStarted(application)
                foreground.started(service)
            } else foreground.started(service)
        }
    }

    /**
     * Acts only when the gate accepts the failure for this service. The failure code is set first,
     * so serviceDestroyed keeps it instead of writing TRACKING_SERVICE_INTERRUPTED.
     */
    fun serviceFailed(context: Context, service: Any) {
        if (!foreground.failed(service, IllegalStateException("TRACKING_SERVICE_FAILED"))) return
        lastError = "TRACKING_SERVICE_FAILED"
        serviceDestroyed(context, service)
    }

    /**
     * Ignored unless the gate accepts the destruction of this service. Permission drops at once.
     * The tracker closes later under the mutex, and only if no service has become active in the
     * meantime, so a newer run is not torn down.
     */
    fun serviceDestroyed(context: Context, service: Any) {
        if (!foreground.destroyed(service)) return
        // The interrupted code is recorded only for a run that was still permitted and had no
        // earlier error.
        if (permitted && lastError == null) lastError = "TRACKING_SERVICE_INTERRUPTED"
        permitted = false
        TrackingDiagnostics.serviceStopped(context)
        lifecycleScope.launch {
            mutex.withLock {
                if (!foreground.active) {
                    runtime?.close()
                    runtime = null
                }
            }
        }
    }

    /**
     * Permission and the stored config are disabled before the tracker closes and the service
     * stops. serviceStopped is logged only when the gate reports that it stopped here.
     */
    suspend fun stop(context: Context) = mutex.withLock {
        disable(context)
        if (foreground.stop()) TrackingDiagnostics.serviceStopped(context)
        runtime?.close()
        runtime = null
        context.stopService(Intent(context, TrackingService::class.java))
    }

    /**
     * The databases are deleted whether or not tracking belonged to ownerId. Each check passes
     * when the file is absent and throws IllegalStateException when the file exists but
     * deleteDatabase fails.
     */
    suspend fun purge(context: Context, ownerId: String) = mutex.withLock {
        val owned = runtime?.config?.optString("ownerId") == ownerId ||
            TrackingVault(context).active()?.optString("ownerId") == ownerId
        // Tracking is only shut down when it belongs to the purged owner.
        if (owned) {
            disable(context)
            if (foreground.stop()) TrackingDiagnostics.serviceStopped(context)
            runtime?.close()
            runtime = null
            context.stopService(Intent(context, TrackingService::class.java))
        }
        // The file name uses the first 32 characters of the owner digest.
        val trackingDatabase = "eltetro-traccar-${TrackingStore.digest(ownerId).take(32)}.db"
        check(!context.getDatabasePath(trackingDatabase).exists() || context.deleteDatabase(trackingDatabase))
        val obdDatabase = ObdStore.databaseName(ownerId)
        check(!context.getDatabasePath(obdDatabase).exists() || context.deleteDatabase(obdDatabase))
    }

    fun installationId(context: Context) = TrackingVault(context).installationId()

    fun disable(context: Context) {
        permitted = false
        TrackingVault(context).disable()
    }

    /**
     * Reads runtime once, so the whole report sees one tracker even if another thread swaps it.
     * With no tracker, a temporary store opened from the stored config supplies the pending and
     * rejected counts, and both default to 0 without a config.
     */
    fun snapshot(context: Context): String {
        val diagnostic = TrackingDiagnostics.snapshot(context)
        val current = runtime
        val stored = current?.config ?: TrackingVault(context).active()
        // Closed in the finally below even if counting throws.
        val orphanStore = if (current == null && stored != null) TrackingStore(
            context,
            stored.getString("ownerId"),
            TrackingVault(context)
        ) else null
        diagnostic.put("telemetryVersion", 2)
        diagnostic.put("serverBehavior", stored?.optBoolean("serverBehavior") == true)
        diagnostic.put("transportVersion", 1)
        diagnostic.put("running", isRunning())
        // Live status comes first: authorization need, then disabled GPS, then lastError, else
        // JSON null. Example: a tracker needing authorization reports TRACCAR_MOBILE_AUTH_REQUIRED
        // even with GPS off.
        diagnostic.put(
            "lastError", when {
            current?.needsAuthorization() == true -> "TRACCAR_MOBILE_AUTH_REQUIRED"
            current?.gpsEnabled() == false -> "GPS_DISABLED"
            else -> lastError ?: JSONObject.NULL
        }
        )
        diagnostic.put("gps", current?.gpsStatus() ?: JSONObject.NULL)
        try {
            diagnostic.put(
                "pending", when {
                current != null -> current.pending()
                orphanStore != null -> orphanStore.count()
                else -> 0L
            }
            )
            diagnostic.put(
                "rejected", when {
                current != null -> current.rejected()
                orphanStore != null -> orphanStore.rejectedCount()
                else -> 0L
            }
            )
        } finally {
            orphanStore?.close()
        }
        diagnostic.put("ownerId", stored?.optString("ownerId") ?: JSONObject.NULL)
        diagnostic.put("assignmentKey", stored?.optString("assignmentKey") ?: JSONObject.NULL)
        current?.lastSample?.let { diagnostic.put("lastSample", it) }
        current?.lastUpload?.let { diagnostic.put("lastUpload", it) }
        diagnostic.put("power", TrackingPower.status(context))
        diagnostic.put("obdVersion", 1)
        diagnostic.put("obd", current?.obd?.snapshot() ?: JSONObject.NULL)
        diagnostic.put("recentUploadAcks", current?.recentUploadAcks() ?: JSONArray())
        return diagnostic.toString()
    }

    /**
     * Throws IllegalStateException with OBD_TRACKING_REQUIRED when no tracker exists. The mutex
     * keeps the tracker from being swapped during the selection.
     */
    suspend fun selectObd(address: String?, assignmentKey: String) {
        mutex.withLock {
            (runtime ?: throw IllegalStateException("OBD_TRACKING_REQUIRED")).obd.select(address, assignmentKey)
        }
    }

    /**
     * The wake happens outside the try. A failure while reading the config or starting the service
     * is recorded as TRACKING_RESUME_FAILED instead of being thrown.
     */
    fun obdReady(context: Context) {
        wakeObd()
        try {
            val config = TrackingVault(context).active() ?: return
            if (ObdCollector.savedAddress(context, config) != null)
                ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
        } catch (e: Exception) {
            lastError = "TRACKING_RESUME_FAILED"
        }
    }

    /**
     * A running tracker handles task removal itself; otherwise requestRestore may restart the
     * service from the stored config.
     */
    fun onTaskRemoved(context: Context) {
        if (isRunning()) runtime?.onTaskRemoved()
        else requestRestore(context)
    }

}
