package com.eltetro.traccar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fired by the alarm from scheduleRestartIfActive; a failed restore is recorded, not thrown. */
internal class TrackingRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            TrackerRuntime.requestRestore(context.applicationContext)
        } catch (_: Exception) {
            TrackerRuntime.lastError = "TRACKING_RESUME_FAILED"
        }
    }
}
