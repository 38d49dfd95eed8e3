/*
 * Bridges a React Native JavaScript layer to TrackerRuntime, TrackingPower and an ObdBluetooth
 * helper. Calls that touch tracking storage or OBD devices run on an IO coroutine scope and settle
 * their Promise there, while Bluetooth prompts run on the UI queue thread. Position samples and
 * upload acknowledgements from TrackerRuntime are sent to JavaScript as device events, but only
 * while the host is resumed. Host lifecycle callbacks drive the Bluetooth helper, and invalidate
 * detaches every listener, clears the runtime callbacks and cancels the scope.
 */
package com.eltetro.traccar

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.eltetro.traccar.obd.ObdBluetooth
import com.eltetro.traccar.obd.ObdCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class EltetroTraccarModule(private val react: ReactApplicationContext) : ReactContextBaseJavaModule(react), LifecycleEventListener {

    override fun getName() = "EltetroTraccar"

    // Module-lifetime scope for the bridge's asynchronous calls; cancelled in invalidate.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The callback given to ObdBluetooth chooses by host state: with the activity resumed it calls
     * TrackerRuntime.obdReady with the context, otherwise it only calls TrackerRuntime.wakeObd.
     */
    private val bluetooth = ObdBluetooth(react) {
        if (react.lifecycleState == LifecycleState.RESUMED) TrackerRuntime.obdReady(react) else TrackerRuntime.wakeObd()
    }

    /**
     * Every activity result is passed on with its request code unfiltered, so the Bluetooth helper
     * sees results for all requests the host activity makes.
     */
    private val activityEvents = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
            bluetooth.result(requestCode, resultCode, intent)
        }
    }

    init {
        react.addLifecycleEventListener(this)
        react.addActivityEventListener(activityEvents)
        // TrackerRuntime holds a single listener slot, so a newer module instance replaces this
        // one; when the React instance is inactive or the host is not resumed the sample is not
        // emitted, and nothing here queues it for later.
        TrackerRuntime.listener = { sample ->
            if (react.hasActiveReactInstance() && react.lifecycleState == LifecycleState.RESUMED) {
                react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("EltetroTraccarPosition", sample)
            }
        }
        // Upload acknowledgements follow the same rule as position samples.
        TrackerRuntime.uploadListener = { acknowledgements ->
            if (react.hasActiveReactInstance() && react.lifecycleState == LifecycleState.RESUMED) {
                react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("EltetroTraccarUploadAck", acknowledgements)
            }
        }
    }

    @ReactMethod
    fun getInstallationId(promise: Promise) {
        promise.resolve(TrackerRuntime.installationId(react))
    }

    @ReactMethod fun start(config: String, promise: Promise) {
        // The config string is parsed inside the try, so malformed JSON is rejected as
        // TRACKING_START_FAILED rather than escaping the coroutine.
        scope.launch {
            try {
                TrackerRuntime.start(react, JSONObject(config))
                promise.resolve(true)
                // The Bluetooth helper is resumed only after a successful start, and only on the
                // UI queue thread.
                react.runOnUiQueueThread { bluetooth.resumed() }
            } catch (_: Throwable) {
                promise.reject("TRACKING_START_FAILED", "Native tracking could not start")
            }
        }
    }

    @ReactMethod fun stop(promise: Promise) {
        // Disable synchronously before the asynchronous stop is launched.
        TrackerRuntime.disable(react)
        scope.launch {
            try {
                // If stop throws, the promise is rejected, but the disable done above stays in
                // effect.
                TrackerRuntime.stop(react)
                promise.resolve(null)
            } catch (_: Throwable) {
                promise.reject("TRACKING_STOP_FAILED", "Native tracking could not stop")
            }
        }
    }

    @ReactMethod
    fun isTracking(promise: Promise) {
        promise.resolve(TrackerRuntime.isRunning())
    }

    // Removes the stored tracking data for the given owner.
    @ReactMethod fun purge(ownerId: String, promise: Promise) {
        scope.launch {
            try {
                TrackerRuntime.purge(react, ownerId)
                promise.resolve(null)
            } catch (_: Throwable) {
                promise.reject("TRACKING_PURGE_FAILED", "Tracking data could not be removed")
            }
        }
    }

    @ReactMethod
    fun getSnapshot(promise: Promise) {
        // Runs synchronously on the bridge thread, unlike the launched calls.
        try { promise.resolve(TrackerRuntime.snapshot(react)) } catch (_: Throwable) { promise.reject("TRACKING_STATE_FAILED", "Tracking state unavailable") }
    }

    // Lists the system-paired OBD devices off the bridge thread.
    @ReactMethod
    fun getPairedObdDevices(promise: Promise) {
        scope.launch {
            // Only Exception is caught here, and the exception's own message is passed to
            // JavaScript, falling back to the error code when the message is null.
            try { promise.resolve(ObdCollector.paired(react)) } catch (e: Exception) { promise.reject("OBD_DEVICES_FAILED", e.message ?: "OBD_DEVICES_FAILED") }
        }
    }

    // Selects the OBD device on the module's lifetime scope.
    @ReactMethod fun selectObdDevice(address: String?, assignmentKey: String, promise: Promise) {
        scope.launch {
            // A null address is passed through unchanged to TrackerRuntime.selectObd.
            try { TrackerRuntime.selectObd(address, assignmentKey); promise.resolve(null) }
            catch (e: Exception) { promise.reject("OBD_CONNECT_FAILED", e.message ?: "OBD_CONNECT_FAILED") }
        }
    }

    // User-initiated Bluetooth enable request.
    @ReactMethod fun requestObdBluetoothEnable(promise: Promise) {
        react.runOnUiQueueThread { bluetooth.request(promise = promise) }
    }

    /**
     * No-op methods that React Native's NativeEventEmitter calls on subscribe and unsubscribe;
     * emitting never depends on them.
     */
    @ReactMethod fun addListener(eventName: String) = Unit
    @ReactMethod fun removeListeners(count: Int) = Unit

    override fun onHostResume() {
        // A failed restore is recorded in TrackerRuntime.lastError instead of thrown, so waking
        // OBD and resuming Bluetooth still run.
        try { TrackerRuntime.requestRestore(react) } catch (_: Exception) { TrackerRuntime.lastError = "TRACKING_RESUME_FAILED" }
        TrackerRuntime.wakeObd()
        bluetooth.resumed()
    }

    override fun onHostPause() { bluetooth.paused() }
    override fun onHostDestroy() { bluetooth.dispose() }

    // Power status as a string.
    @ReactMethod
    fun getPowerStatus(promise: Promise) {
        // The status object is returned to JavaScript as its toString text.
        try { promise.resolve(TrackingPower.status(react).toString()) } catch (_: Exception) { promise.reject("TRACKING_POWER_STATE_FAILED", "Battery state unavailable") }
    }

    @ReactMethod fun openTrackingSettings(target: String, promise: Promise) {
        try { TrackingPower.openSettings(react, target); promise.resolve(null) } catch (_: Exception) { promise.reject("TRACKING_SETTINGS_FAILED", "Settings unavailable") }
    }

    override fun invalidate() {
        // Listeners are removed first so that no lifecycle or activity callback reaches the
        // Bluetooth helper after it is disposed.
        react.removeLifecycleEventListener(this)
        react.removeActivityEventListener(activityEvents)
        react.runOnUiQueueThread { bluetooth.dispose() }
        // Clearing the runtime callbacks stops TrackerRuntime from emitting through this module's
        // context once the module is gone.
        TrackerRuntime.listener = null
        TrackerRuntime.uploadListener = null
        scope.cancel()
        super.invalidate()
    }
}
