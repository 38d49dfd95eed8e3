/*
 * Reports the device settings that can throttle background tracking and opens the matching system
 * screen so the user can change them. status only reads state into a JSON object. openSettings
 * maps a target name to a settings action and falls back to the app details screen.
 */
package com.eltetro.traccar

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

object TrackingPower {
    fun status(context: Context): JSONObject {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val activity = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("androidApi", Build.VERSION.SDK_INT)
            put("powerSaveMode", power.isPowerSaveMode)
            put("batteryOptimizationExempt", power.isIgnoringBatteryOptimizations(context.packageName))
            // Below API 28 neither restriction can be queried, so these report false and 0.
            put("backgroundRestricted", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.isBackgroundRestricted)
            put(
                "locationPowerSaveMode",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) power.locationPowerSaveMode else 0,
            )
            put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled())
        }
    }

    fun openSettings(context: Context, target: String) {
        val appUri = Uri.parse("package:${context.packageName}")
        // Any target other than power or battery, including an unknown one, opens the app details
        // screen.
        val action = when (target) {
            "power" -> Settings.ACTION_BATTERY_SAVER_SETTINGS
            "battery" -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            else -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        }
        // The battery saver screen is global and takes no package URI
        val intent = if (action == Settings.ACTION_BATTERY_SAVER_SETTINGS) {
            Intent(action)
        } else {
            Intent(action, appUri)
        }
        try {
            // NEW_TASK is required because the context may not be an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // A device may lack the requested screen, so the app details screen is the fallback;
            // an error from this second start is not caught.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
