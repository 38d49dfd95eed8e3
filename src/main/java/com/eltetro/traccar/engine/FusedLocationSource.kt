package com.eltetro.traccar.engine

import com.google.android.gms.location.Priority

/**
 * HIGHEST maps like HIGH; its extra effect comes from LocationConfig.effective.
 */
private fun Accuracy.toFusedPriority(): Int = when (this) {
    Accuracy.HIGHEST, Accuracy.HIGH -> Priority.PRIORITY_HIGH_ACCURACY
    Accuracy.MEDIUM -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
    Accuracy.LOW -> Priority.PRIORITY_LOW_POWER
}
