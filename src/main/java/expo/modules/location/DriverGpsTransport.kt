/*
 * Feeds fused location updates into DriverGpsJournal and hands the stored fixes to a JS task in
 * batches. Each update is appended on the journal's worker thread. dispatch is then posted to the
 * main looper; it reads the owner's oldest rows and passes them, with their ids, to the task. The
 * dispatching flag keeps one batch in flight, and an acknowledge for this owner triggers the next
 * batch. generation lets posts from stale attempts recognize themselves and do nothing.
 */
package expo.modules.location

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import expo.modules.interfaces.taskManager.TaskInterface
import org.json.JSONArray

/** Native at-least-once bridge from Google's fixes to the JS task. */
class DriverGpsTransport(
  private val context: Context,
  private val task: TaskInterface,
) {
  /**
   * The owner is read once at construction. With none configured, start, capture and dispatch do
   * nothing.
   */
  private val owner = DriverGpsJournal.owner(context)
  private val main = Handler(Looper.getMainLooper())
  private val client = LocationServices.getFusedLocationProviderClient(context)
  private val wakeLock =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eltetro:driverGps")
      .apply { setReferenceCounted(false) }
  @Volatile private var closed = false
  private var dispatching = false
  /**
   * Each dispatch attempt captures this counter. A callback whose captured value no longer matches
   * does nothing.
   */
  private var generation = 0L
  private val callback =
    object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        capture(result.locations)
      }
    }

  fun start(request: LocationRequest) {
    val owner = owner ?: return
    closed = false
    DriverGpsJournal.listen(owner) {
      // acknowledge calls the listener on its own thread, so the reset is posted to the main
      // looper. Bumping generation voids the acknowledged batch's completion callback.
      main.post {
        generation += 1
        dispatching = false
        dispatch()
      }
    }
    // The timeout is 10 × 60 × 1000 ms, or 10 minutes. Each capture acquires again with the same
    // timeout.
    wakeLock.acquire(10 * 60 * 1000L)
    try {
      client.requestLocationUpdates(request, callback, Looper.getMainLooper())
    } catch (error: SecurityException) {
      stop()
      throw error
    }
    // Fixes left over from earlier runs are sent without waiting for a new fix.
    main.post { dispatch() }
  }

  fun capture(locations: List<Location>) {
    if (closed || owner == null) return
    wakeLock.acquire(10 * 60 * 1000L)
    DriverGpsJournal.worker.execute {
      try {
        DriverGpsJournal.append(context, owner, locations)
        // dispatch is posted only after the append finishes, so its read includes the new rows.
        main.post { dispatch() }
      } catch (error: Exception) {
        Log.e("DriverGps", "Native GPS persistence failed", error)
      }
    }
  }

  private fun dispatch() {
    // Nothing is sent if the configured owner has changed or been cleared since construction.
    if (closed || dispatching || owner == null || DriverGpsJournal.owner(context) != owner) return
    dispatching = true
    val attempt = ++generation
    DriverGpsJournal.worker.execute {
      try {
        val entries = JSONArray(DriverGpsJournal.read(context, owner, 200))
        main.post {
          // If stop or a newer attempt has run since the read, this result is discarded.
          if (closed || generation != attempt) return@post
          if (entries.length() == 0) {
            dispatching = false
            return@post
          }
          val ids = ArrayList((0 until entries.length()).map { entries.getJSONObject(it).getString("id") })
          val data =
            Bundle().apply {
              putParcelableArrayList("locations", DriverGpsJournal.bundles(entries))
              putString("driverJournalOwner", owner)
              putStringArrayList("driverJournalIds", ids)
            }
          try {
            // dispatching stays true until the task's callback or an acknowledge. The callback
            // clears it only if no newer attempt has started.
            task.execute(data, null) { main.post { if (generation == attempt) dispatching = false } }
          } catch (error: Exception) {
            if (generation == attempt) dispatching = false
            Log.e("DriverGps", "JS task unavailable; native journal retained", error)
          }
        }
      } catch (error: Exception) {
        // The flag is freed so that a later capture retries the read.
        main.post { if (generation == attempt) dispatching = false }
        Log.e("DriverGps", "Native GPS delivery failed; journal retained", error)
      }
    }
  }

  fun stop() {
    closed = true
    // Incrementing generation turns posts still pending from in-flight attempts into no-ops.
    generation += 1
    client.removeLocationUpdates(callback)
    owner?.let { DriverGpsJournal.listen(it, null) }
    if (wakeLock.isHeld) wakeLock.release()
  }
}
