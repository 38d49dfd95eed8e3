/*
 * Keeps a lasting health record of the tracking service in a private preferences file. Lifecycle
 * callbacks, provider toggles, captured samples and acknowledged uploads each record clock times
 * or add to counters, and snapshot reads them all back as one JSON object. Every method is
 * synchronized on the object, so read-then-write increments called from several threads do not
 * lose counts. bind should run before any recording, because a new assignment key wipes every
 * earlier value.
 */
package com.eltetro.traccar

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

import kotlin.math.max

object TrackingDiagnostics {
    private fun prefs(context: Context) =
        context.getSharedPreferences("eltetro.traccar.health", Context.MODE_PRIVATE)

    @Synchronized
    fun bind(context: Context, config: JSONObject) {
        val store = prefs(context)
        val assignment = config.getString("assignmentKey")
        // The stored assignment matches, so the existing counters are kept. A config without
        // assignmentKey makes getString throw before anything is touched.
        if (store.getString("assignment", null) == assignment) return
        // Clearing and writing the key in one edit means old counters never sit beside the new
        // assignment.
        store.edit().clear().putString("assignment", assignment).apply()
    }

    @Synchronized
    fun serviceStarted(context: Context) {
        val store = prefs(context)
        store.edit()
            .putLong("serviceStartedAt", System.currentTimeMillis())
            .putLong("serviceStarts", store.getLong("serviceStarts", 0) + 1)
            .apply()
    }

    @Synchronized
    fun serviceStopped(context: Context) {
        prefs(context).edit().putLong("serviceStoppedAt", System.currentTimeMillis()).apply()
    }

    @Synchronized
    fun taskRemoved(context: Context) {
        prefs(context).edit().putLong("taskRemovedAt", System.currentTimeMillis()).apply()
    }

    @Synchronized
    fun subscriptionRefreshed(context: Context) {
        val store = prefs(context)
        store.edit()
            .putLong("subscriptionRefreshes", store.getLong("subscriptionRefreshes", 0) + 1)
            .apply()
    }

    @Synchronized
    fun providerChanged(context: Context, enabled: Boolean) {
        val store = prefs(context)
        store.edit()
            .putLong(if (enabled) "gpsEnabledAt" else "gpsDisabledAt", System.currentTimeMillis())
            .putLong("providerChanges", store.getLong("providerChanges", 0) + 1)
            .apply()
    }

    @Synchronized
    fun captured(context: Context, timestamp: Long) {
        val store = prefs(context)
        // max keeps lastCaptureAt from moving backwards: with 2000 stored, an incoming 1500 leaves
        // 2000. The count still rises by one, and lastReceivedAt takes the current clock.
        store.edit()
            .putLong("lastCaptureAt", max(timestamp, store.getLong("lastCaptureAt", 0)))
            .putLong("lastReceivedAt", System.currentTimeMillis())
            .putLong("capturedCount", store.getLong("capturedCount", 0) + 1)
            .apply()
    }

    @Synchronized
    fun acknowledged(context: Context, timestamp: Long) {
        val store = prefs(context)
        store.edit()
            .putLong("acknowledgedAt", max(timestamp, store.getLong("acknowledgedAt", 0)))
            .putLong("lastDeliveryAt", System.currentTimeMillis())
            .putLong("deliveredCount", store.getLong("deliveredCount", 0) + 1)
            .apply()
    }

    @Synchronized
    fun snapshot(context: Context): JSONObject {
        val store = prefs(context)
        val output = JSONObject()
        val integers = listOf(
            "serviceStartedAt",
            "serviceStoppedAt",
            "serviceStarts",
            "taskRemovedAt",
            "lastCaptureAt",
            "lastReceivedAt",
            "lastDeliveryAt",
            "capturedCount",
            "deliveredCount",
            "subscriptionRefreshes",
            "providerChanges",
            "gpsEnabledAt",
            "gpsDisabledAt",
        )
        // Keys that were never written report 0, so readers treat 0 as never having happened.
        integers.forEach { key -> output.put(key, store.getLong(key, 0)) }
        if (store.getLong("lastCaptureAt", 0) > 0) {
            output.put("lastSample", JSONObject().put("timestamp", store.getLong("lastCaptureAt", 0)))
        }
        // acknowledgedAt is not in the list above. It appears only here, nested as
        // lastUpload.capturedAt, and only once it is positive.
        if (store.getLong("acknowledgedAt", 0) > 0) {
            output.put("lastUpload", JSONObject().put("capturedAt", store.getLong("acknowledgedAt", 0)))
        }
        return output
    }
}
