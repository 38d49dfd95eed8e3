/*
 * Runs trip tracking as a foreground service while TrackingVault reports an active record, and
 * stops itself when there is none. onStartCommand builds the location notification, promotes the
 * service, starts TrackerRuntime.restore on an IO coroutine and loops every 15 seconds to rewrite
 * the notification from TrackerRuntime.snapshot. Both loops share one scope, which onDestroy
 * cancels. When the task is removed or the service is destroyed, scheduleRestartIfActive sets an
 * alarm that broadcasts to TrackingRestartReceiver, but only while a record is still active.
 */
package com.eltetro.traccar

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.eltetro.traccar.obd.ObdCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TrackingService : Service() {
    /**
     * SupervisorJob keeps a failure in one child, such as the restore job, from cancelling the
     * notification loop that shares this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held so that a repeated onStartCommand can cancel the earlier loop before starting a new
     * one.
     */
    private var notificationMonitor: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            // A null active record means nothing to track, so the service stops and returns
            // START_NOT_STICKY so the system will not recreate it.
            val active = TrackingVault(this).active()
            if (active == null) {
                stopSelf()
                START_NOT_STICKY
            } else {
                // Custom text is dropped when it is blank or too long: a 70-character title after
                // trim becomes null, and the built-in default title is used.
                val customTitle = active.optString("notificationTitle").trim().takeIf { it.isNotEmpty() && it.length <= 64 }
                val customText = active.optString("notificationText").trim().takeIf { it.isNotEmpty() && it.length <= 120 }
                // Notification channels exist only from API 26, and the channel must be created
                // before startForeground posts to it; creating it again on later starts is
                // harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = getSystemService(NotificationManager::class.java)
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            "eltetro-traccar",
                            "پایش ناوگان",
                            NotificationManager.IMPORTANCE_LOW,
                        ),
                    )
                }
                val notificationBuilder =
                    NotificationCompat.Builder(this, "eltetro-traccar")
                        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                        .setContentTitle(customTitle ?: "پایش فعال ناوگان کاروان سبز")
                        .setContentText(customText ?: "ثبت مسیر مأموریت فعال است")
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                // A content intent is set only when the package has a launch activity; request
                // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
                packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
                    notificationBuilder.setContentIntent(
                        PendingIntent.getActivity(
                            this,
                            0,
                            launch,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
                val notification =
                    notificationBuilder.build()
                // On API 29 and later the foreground type is declared explicitly, and
                // connected-device is added only when ObdCollector.hasPermission returns true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val serviceType =
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                            if (ObdCollector.hasPermission(this)) {
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                            } else {
                                0
                            }
                    // Id 31425 is also used by the refresh loop's notify call, so each refresh
                    // replaces this foreground notification rather than adding a second one.
                    startForeground(31425, notification, serviceType)
                } else {
                    startForeground(31425, notification)
                }
                TrackerRuntime.foregroundReady(this)
                // onStartCommand can run many times for one instance, and without this cancel two
                // loops would post competing updates.
                notificationMonitor?.cancel()
                // Periodically refreshes the notification with the current tracking and OBD status.
                notificationMonitor =
                    scope.launch {
                        while (isActive) {
                            // The delay comes first, so the notification built above stays in
                            // place for the first 15 seconds.
                            delay(15_000L)
                            try {
                                val state = JSONObject(TrackerRuntime.snapshot(this@TrackingService))
                                val now = System.currentTimeMillis()
                                // optLong returns 0 for a missing key, so a state with no sample
                                // yields a huge age and counts as stale.
                                val lastSampleAt = state.optJSONObject("lastSample")?.optLong("timestamp") ?: 0L
                                val lastUploadAt = state.optJSONObject("lastUpload")?.optLong("capturedAt") ?: 0L
                                val obdState = state.optJSONObject("obd")
                                // The OBD subtext appears only when an adapter address is
                                // selected; any state other than the three listed, including a
                                // missing one, falls to the connecting message.
                                val obdStatus =
                                    if (obdState == null || obdState.isNull("selectedAddress")) {
                                        null
                                    } else {
                                        when (obdState.optString("state")) {
                                            "PERMISSION_REQUIRED" -> "پایش OBD به دسترسی بلوتوث نیاز دارد"
                                            "BLUETOOTH_OFF" -> "برای ادامه OBD، بلوتوث را از داخل برنامه روشن کنید"
                                            "CONNECTED" -> if (obdState.optJSONObject("sample") != null) {
                                                "OBD خودرو متصل است؛ پایش موتور فعال است"
                                            } else {
                                                "OBD متصل است؛ منتظر پاسخ تازه خودرو"
                                            }
                                            else -> "در حال اتصال خودکار به OBD خودرو"
                                        }
                                    }
                                // Checks run in order and the first match wins: a stopped runtime
                                // beats GPS_DISABLED, which beats staleness. If the last sample is
                                // 40 seconds old, the no-fresh-position message shows even when
                                // lastError is GPS_UNCERTAIN.
                                val recoveryState =
                                    when {
                                        !state.optBoolean("running") ->
                                            "سرویس ثبت مسیر نیاز به بررسی دارد؛ برنامه را باز کنید"
                                        state.optString("lastError") == "GPS_DISABLED" ->
                                            "GPS خاموش است؛ پس از روشن شدن، ثبت مسیر خودکار ادامه می‌یابد"
                                        now - lastSampleAt > 30_000L ->
                                            "موقعیت تازه دریافت نمی‌شود؛ GPS و تنظیمات باتری را بررسی کنید"
                                        state.optString("lastError") == "GPS_UNCERTAIN" ->
                                            "موقعیت دریافت می‌شود؛ سیگنال GPS برای تشخیص حرکت کافی نیست"
                                        // Reached only when samples are fresh, so a gap of more
                                        // than 30 seconds since the last upload means positions
                                        // are stored on the device but not yet sent.
                                        now - lastUploadAt > 30_000L ->
                                            "موقعیت روی گوشی ثبت می‌شود؛ ارسال به سامانه در انتظار است"
                                        else -> "ثبت و ارسال مسیر مأموریت فعال است"
                                    }
                                val updated =
                                    NotificationCompat.Builder(this@TrackingService, "eltetro-traccar")
                                        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                                        .setContentTitle(customTitle ?: "پایش ناوگان کاروان سبز")
                                        .setContentText(recoveryState)
                                        .setStyle(NotificationCompat.BigTextStyle().bigText(recoveryState))
                                        .setSubText(obdStatus)
                                        .setOngoing(true)
                                        .setOnlyAlertOnce(true)
                                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
                                    updated.setContentIntent(PendingIntent.getActivity(
                                        this@TrackingService,
                                        0,
                                        launch,
                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                                    ))
                                }
                                // Any exception in one pass is swallowed so that a bad snapshot
                                // does not end the loop; the next pass tries again 15 seconds
                                // later.
                                getSystemService(NotificationManager::class.java).notify(31425, updated.build())
                            } catch (_: Exception) {}
                        }
                    }
                // Restore runs off the main thread, and START_STICKY is returned before it
                // finishes. If restore throws, the runtime is told of the failure and the service
                // stops itself.
                scope.launch {
                    try {
                        TrackerRuntime.restore(this@TrackingService, this@TrackingService)
                    } catch (_: Exception) {
                        TrackerRuntime.serviceFailed(this@TrackingService, this@TrackingService)
                        stopSelf()
                    }
                }
                START_STICKY
            }
        } catch (_: Exception) {
            TrackerRuntime.serviceFailed(this, this)
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        TrackingDiagnostics.taskRemoved(this)
        TrackerRuntime.onTaskRemoved(this)
        // A restart is queued 1.5 seconds out when the app's task is swiped away, in case the
        // service is then killed.
        scheduleRestartIfActive(this, 1_500L)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        TrackerRuntime.serviceDestroyed(this, this)
        // The restart is scheduled before scope.cancel, so the alarm is still set even though the
        // in-flight coroutines are cancelled here.
        scheduleRestartIfActive(this, 1_000L)
        scope.cancel()
        super.onDestroy()
    }
}

/**
 * Both callers build the same PendingIntent (request code 31_426, same receiver), so a later alarm
 * replaces an earlier one instead of adding a second. Any exception makes the call a silent no-op.
 */
internal fun scheduleRestartIfActive(context: Context, delayMs: Long) {
    try {
        if (TrackingVault(context).active() == null) return
        val appContext = context.applicationContext
        // A missing or wrong-typed alarm service ends the call without scheduling anything.
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = PendingIntent.getBroadcast(
            appContext,
            31_426,
            Intent(appContext, TrackingRestartReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setAndAllowWhileIdle lets the alarm fire during Doze, though the system may delay it.
        // The elapsed-realtime clock matches the base computed from SystemClock.elapsedRealtime.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayMs,
            pending,
        )
    } catch (_: Exception) { }
}
