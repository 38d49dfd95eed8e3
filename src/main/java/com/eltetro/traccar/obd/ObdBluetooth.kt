/*
 * Gets the Bluetooth adapter turned on for OBD collection and reports the outcome through React
 * Native promises. `resumed` asks automatically only when the active tracking has an https upload
 * URL, a saved adapter address and permission. `request` resolves at once if Bluetooth is already
 * on. Otherwise it queues the promise in `waiting` and starts the system enable prompt, as
 * `policy` allows. The host must pass activity results to `result`, which settles the queue and
 * calls `ready` once Bluetooth is on.
 */
package com.eltetro.traccar.obd

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.eltetro.traccar.TrackingVault

class ObdBluetooth(
  private val react: ReactApplicationContext,
  private val ready: () -> Unit
) {
  companion object {
    const val REQUEST_ENABLE = 31427
  }

  private val policy = ObdBluetoothPromptPolicy()
  /**
   * These promises wait for the open prompt and are drained by `result`, `dispose` or the failure
   * path.
   */
  private val waiting = mutableListOf<Promise>()

  private val adapter: BluetoothAdapter?
    get() = react.getSystemService(BluetoothManager::class.java)?.adapter

  fun resumed() {
    if (react.lifecycleState != LifecycleState.RESUMED) return
    try {
      val vault = TrackingVault(react)
      val tracking = vault.active() ?: return
      if (!tracking.optString("obdUploadUrl").startsWith("https://")) return
      if (ObdCollector.savedAddress(react, tracking) == null ||
        !ObdCollector.hasPermission(react)
      ) return
      request(automatic = true)
    } catch (_: Exception) {}
  }

  fun paused() {
    policy.paused()
  }

  fun request(automatic: Boolean = false, promise: Promise? = null) {
    try {
      if (!ObdCollector.hasPermission(react)) {
        throw IllegalStateException("OBD_PERMISSION_REQUIRED")
      }
      val adapter = adapter ?: throw IllegalStateException("OBD_BLUETOOTH_UNAVAILABLE")
      if (adapter.isEnabled) {
        policy.enabled()
        promise?.resolve(true)
        ready()
        return
      }
      // While a prompt is open, later callers join the queue instead of opening a second prompt.
      if (policy.pending) {
        promise?.let(waiting::add)
        return
      }
      val activity = react.currentActivity?.takeUnless {
        it.isFinishing || react.lifecycleState != LifecycleState.RESUMED
      } ?: throw IllegalStateException("OBD_OPEN_APP_REQUIRED")
      // The policy refuses a repeat automatic prompt in the same visit, and the caller gets false.
      if (!policy.begin(automatic)) {
        promise?.resolve(false)
        return
      }
      // The promise is queued before the activity starts, so if the start throws, the catch
      // rejects it only once.
      promise?.let(waiting::add)
      val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
      activity.startActivityForResult(intent, REQUEST_ENABLE)
    } catch (e: Exception) {
      // Only a promise not yet queued is rejected here; queued ones are rejected below. Clearing
      // the pending state lets a later request prompt again.
      if (promise != null && promise !in waiting) {
        promise.reject("OBD_BLUETOOTH_ENABLE_FAILED", e.message)
      }
      val callbacks = waiting.toList()
      waiting.clear()
      policy.completed()
      callbacks.forEach { it.reject("OBD_BLUETOOTH_ENABLE_FAILED", e.message) }
    }
  }

  fun result(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_ENABLE) return
    policy.completed()
    val enabled = try {
      ObdCollector.hasPermission(react) && adapter?.isEnabled == true
    } catch (_: Exception) {
      false
    }
    val callbacks = waiting.toList()
    waiting.clear()
    // Callers get true only if the user accepted and the adapter is on. `ready` still runs if the
    // adapter is on even when the result was not OK.
    callbacks.forEach { it.resolve(enabled && resultCode == Activity.RESULT_OK) }
    if (enabled) {
      policy.enabled()
      ready()
    }
  }

  /**
   * Pending callers get false rather than a rejection. `paused` runs after `completed` so the
   * per-visit prompt flag is also cleared.
   */
  fun dispose() {
    val callbacks = waiting.toList()
    waiting.clear()
    policy.completed()
    policy.paused()
    callbacks.forEach { it.resolve(false) }
  }
}
