/*
 * Runs the React Native module end to end under Robolectric, through ExampleHost (app, React
 * context, activity, location, Bluetooth and service handle) and a FleetServer that records each
 * request and can refuse the next one. A test builds a config, starts tracking, feeds fixes or
 * Bluetooth state through the host and then awaits the snapshot, emitted events or the server's
 * recorded requests until the expected state shows. The server lives for the whole class, so each
 * test instance records what it had already received and compares only the rest. setUp resumes the
 * host, and tearDown stops tracking and undoes the class-wide adapter and server settings, so
 * tests do not depend on their order.
 */
package com.eltetro.traccar

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.eltetro.traccar.example.ExampleHost
import com.eltetro.traccar.example.ExampleHost.Rejected
import com.eltetro.traccar.obd.ObdBluetooth
import com.eltetro.traccar.stubs.Elm327Adapter
import com.eltetro.traccar.stubs.FleetServer
import com.eltetro.traccar.stubs.ShadowElm327Device
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The module end to end: package → module → runtime → service → tracker, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Device::class])
class EltetroTraccarModuleTest {
    /**
     * The lazy server starts on first use, which is the earlier field of the first test instance,
     * and closeServer shuts it once after every test has run.
     */
    companion object {
        // One server for the class: making its certificate is slow.
        private val server by lazy { FleetServer("token-1").apply { start() } }
        @JvmStatic @AfterClass fun closeServer() = server.close()
    }

    private lateinit var host: ExampleHost
    private val module get() = host.module
    /**
     * Default fix times count from 20 s before the instance is built: fix(0) is base and fix(1) is
     * base + 1000 ms, so every default fix is recent but already past.
     */
    private val base = System.currentTimeMillis() - 20_000
    // The server is shared by the class: requests of earlier tests are left out.
    private val earlier = server.received().toSet()
    /**
     * Getters rather than stored values, because setUp replaces host and each read must use the
     * current app's services.
     */
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(host.app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        host = ExampleHost()
        host.react.onHostResume(host.activity)
    }

    /**
     * Stops quietly, so it also works for tests that never started or were rejected. Elm327Adapter
     * and batchAvailable are shared beyond one test, so both are put back here.
     */
    @After fun tearDown() {
        host.call("stop", quiet = true) { module.stop(it) }
        host.idle()
        Elm327Adapter.reset()
        server.batchAvailable = true
    }

    private fun config(owner: String, upload: String = server.uploadUrl) = JSONObject()
        .put("ownerId", owner).put("assignmentKey", "run-$owner").put("deviceId", "dev-$owner")
        .put("uploadUrl", upload).put("batchUploadUrl", "$upload/batch").put("obdUploadUrl", upload.replace("/positions", "/obd/batch"))
        .put("uploadToken", "token-1").put("startedAt", System.currentTimeMillis() - 60_000)

    private fun start(config: JSONObject) = host.call("start", quiet = true) { module.start(config.toString(), it) }
    private fun snap() = JSONObject(host.call("snapshot", quiet = true) { module.getSnapshot(it) } as String)
    private fun tracking() = host.call("isTracking", quiet = true) { module.isTracking(it) }
    /**
     * Returns the time it used, so callers can match events and uploads against it. The latitude
     * moves 0.0002 per step, so each fix is a distinct point with 8 m accuracy.
     */
    private fun fix(n: Int, time: Long = base + n * 1_000L) = time.also { host.fix(35.7 + n * 0.0002, 51.4, it, 8f) }
    /**
     * Subtracting a set drops every request equal to one seen before this test.
     */
    private fun got(url: String) = server.received(url) - earlier
    private fun events(name: String) = host.events.filter { it.first == name }.map { JSONObject(it.second as String) }

    @Test fun packageRegistersOneModuleWithItsJsMethods() {
        assertEquals("EltetroTraccar", module.name)
        assertTrue(EltetroTraccarPackage().createViewManagers(host.react).isEmpty())
        val methods = EltetroTraccarModule::class.java.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.map { it.name }
        assertEquals(setOf("getInstallationId", "start", "stop", "isTracking", "purge", "getSnapshot", "getPairedObdDevices",
            "selectObdDevice", "requestObdBluetoothEnable", "addListener", "removeListeners", "getPowerStatus", "openTrackingSettings"), methods.toSet())
    }

    @Test fun installationIdIsStableAcrossCallsAndModules() {
        val id = host.call("id") { module.getInstallationId(it) } as String
        assertEquals(id, host.call("id again") { module.getInstallationId(it) })
        val restarted = ExampleHost()
        assertEquals(id, restarted.call("id after restart") { restarted.module.getInstallationId(it) })
    }

    /**
     * Starting a second time with the same config must leave serviceStarts at 1, so the second
     * start only resumes.
     */
    @Test fun startShowsForegroundNotificationAndSameConfigOnlyResumes() {
        assertEquals(false, tracking())
        val config = config("j3").put("notificationTitle", "Run 3").put("notificationText", "On duty")
        assertEquals(true, start(config))
        val shown = shadowOf(host.service!!.get()).lastForegroundNotification.extras
        assertEquals("Run 3", shown.getString("android.title"))
        assertEquals("On duty", shown.getCharSequence("android.text").toString())
        assertEquals(true, tracking())
        assertEquals(true, start(config))
        assertEquals(1L, snap().getLong("serviceStarts"))
    }

    /**
     * Covers a plain http upload URL, an OBD URL not ending in /obd/batch and a batch URL not
     * ending in /batch; each start fails and nothing is stored, so ownerId stays null.
     */
    @Test fun startRejectsPlainHttpAndUrlsNotDerivedFromUploadUrl() {
        for (bad in listOf(config("bad", "http://localhost/api/positions"), config("bad").put("obdUploadUrl", "${server.uploadUrl}/obd"),
            config("bad").put("batchUploadUrl", "${server.uploadUrl}/batches"))) {
            assertEquals(Rejected("TRACKING_START_FAILED"), start(bad))
        }
        assertEquals(false, tracking())
        assertTrue(snap().isNull("ownerId"))
    }

    @Test fun fixIsQueuedEmittedAndGpsSwitchIsFollowed() {
        // Paths the server does not know: uploads fail, so the row stays queued.
        start(config("j4", server.uploadUrl.replace("/api/", "/x/")))
        val time = fix(0)
        host.await("position event") { events("EltetroTraccarPosition").any { it.getLong("timestamp") == time } }
        val state = snap()
        assertEquals(1L, state.getLong("pending"))
        assertEquals(time, state.getJSONObject("lastSample").getLong("timestamp"))
        assertFalse(state.getJSONObject("lastSample").has("uploadToken"))
        // Switching location off must surface GPS_DISABLED. Switching it back on makes two
        // recorded GPS changes in total.
        shadowOf(host.locations).setLocationEnabled(false)
        host.await("GPS_DISABLED") { snap().optString("lastError") == "GPS_DISABLED" }
        assertFalse(snap().getJSONObject("gps").getBoolean("enabled"))
        shadowOf(host.locations).setLocationEnabled(true)
        host.await("GPS back") { snap().getJSONObject("gps").getBoolean("enabled") }
        assertEquals(2L, snap().getJSONObject("gps").getLong("changes"))
    }

    /**
     * Both fixes may travel in one batch or in two, so sent timestamps are sorted before comparing
     * with the times of the fixes.
     */
    @Test fun batchUploadAcknowledgesRows() {
        start(config("j5"))
        val times = listOf(fix(0), fix(1))
        host.await("upload") { snap().getLong("pending") == 0L && snap().optJSONObject("lastUpload")?.optLong("capturedAt") == times[1] }
        val sent = got(server.batchUploadUrl).flatMap { r -> r.json!!.getJSONArray("observations").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("timestamp") } } }
        assertEquals(times, sent.sorted())
        assertEquals(2, snap().getJSONArray("recentUploadAcks").length())
        val acked = events("EltetroTraccarUploadAck").flatMap { e -> e.getJSONArray("results").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
        assertEquals(times, acked.filter { it.getBoolean("accepted") }.map { it.getLong("capturedAt") }.sorted())
    }

    /**
     * The batch URL answers 404, so the row goes as a single form post whose timestamp field is
     * the fix time as text.
     */
    @Test fun batchEndpointMissingFallsBackToSingleFormPosts() {
        server.batchAvailable = false
        start(config("fallback"))
        val time = fix(0)
        host.await("single upload") { got(server.uploadUrl).any { it.status == 200 } && snap().getLong("pending") == 0L }
        assertEquals(404, got(server.batchUploadUrl).first().status)
        assertEquals(time.toString(), got(server.uploadUrl).single().form!!["timestamp"])
    }

    @Test fun unauthorizedBlocksUploadsUntilStartAgain() {
        val config = config("auth")
        start(config)
        server.refuseNext(401, "TRACCAR_MOBILE_AUTH_REQUIRED")
        fix(0)
        host.await("401") { snap().optString("lastError") == "TRACCAR_MOBILE_AUTH_REQUIRED" }
        fix(1)
        // The recovery loop's round 2 s after start would send both rows if nothing blocked it.
        Thread.sleep(2_500)
        assertEquals("TRACCAR_MOBILE_AUTH_REQUIRED", snap().getString("lastError"))
        assertEquals(2L, snap().getLong("pending"))
        // The single request is the refused one; the second fix was never sent while the block
        // held.
        assertEquals(1, got(server.batchUploadUrl).size + got(server.uploadUrl).size)
        // Starting again with the same config lifts the 401 block.
        start(config)
        // lastError clears just after the rows leave the queue, so both are awaited.
        host.await("uploads resume and the error clears") { snap().let { it.getLong("pending") == 0L && it.isNull("lastError") } }
    }

    /**
     * Without batchUploadUrl every row goes as a single post. The 413 turns the row into a
     * rejected one with code UPLOAD_TOO_LARGE instead of a retry.
     */
    @Test fun oversizedSingleUploadIsKeptAsRejectedAndNotSentAgain() {
        server.refuseNext(413, null)
        start(config("large").apply { remove("batchUploadUrl") })
        fix(0)
        host.await("rejection") { snap().getLong("rejected") == 1L }
        val ack = snap().getJSONArray("recentUploadAcks").getJSONObject(0)
        assertFalse(ack.getBoolean("accepted"))
        assertEquals("UPLOAD_TOO_LARGE", ack.getString("code"))
        val next = fix(1)
        host.await("next upload") { snap().optJSONObject("lastUpload")?.optLong("capturedAt") == next }
        // Only the two fixes reach the server, 413 then 200, so the rejected row was not sent
        // again.
        assertEquals(listOf(413, 200), got(server.uploadUrl).map { it.status })
        assertEquals(0L, snap().getLong("pending"))
    }

    @Test fun snapshotDescribesStoredRun() {
        // Before any start the snapshot reports no run, no owner and no OBD section. After start
        // OBD is IDLE because no device is selected yet.
        snap().let { assertFalse(it.getBoolean("running")); assertTrue(it.isNull("ownerId")); assertTrue(it.isNull("obd")) }
        start(config("j7"))
        val state = snap()
        assertTrue(state.getBoolean("running"))
        assertEquals(2, state.getInt("telemetryVersion"))
        assertEquals("j7", state.getString("ownerId"))
        assertEquals("run-j7", state.getString("assignmentKey"))
        assertEquals("IDLE", state.getJSONObject("obd").getString("state"))
        assertEquals(35, state.getJSONObject("power").getInt("androidApi"))
    }

    @Test fun stopEndsTrackingForGood() {
        start(config("j8"))
        assertEquals(null, host.call("stop") { module.stop(it) })
        host.idle()
        assertNull(host.service)
        assertEquals(false, tracking())
        assertTrue(snap().isNull("ownerId"))
        // After stop no restart alarm remains, and a broadcast to the restart receiver must not
        // bring the service back.
        assertNull(alarms.peekNextScheduledAlarm())
        host.app.sendBroadcast(Intent(host.app, TrackingRestartReceiver::class.java))
        host.idle()
        assertNull(host.service)
    }

    @Test fun purgeStopsOnlyOwnTrackingAndDeletesDatabases() {
        start(config("j9"))
        // The owner's databases are the .db files whose names contain the first 32 characters of
        // its digest; the run creates two of them.
        val databases = { host.app.databaseList().filter { it.endsWith(".db") && TrackingStore.digest("j9").take(32) in it } }
        host.await("databases") { databases().size == 2 }
        // Purging another owner must leave this owner's tracking running.
        host.call("purge other") { module.purge("someone-else", it) }
        assertEquals(true, tracking())
        host.call("purge") { module.purge("j9", it) }
        host.idle()
        assertEquals(false, tracking())
        assertNull(host.service)
        assertEquals(emptyList<String>(), databases())
    }

    @Test fun powerStatusReflectsSystem() {
        val power = shadowOf(host.app.getSystemService(PowerManager::class.java))
        power.setIsPowerSaveMode(true)
        power.setIgnoringBatteryOptimizations(host.app.packageName, true)
        val status = JSONObject(host.call("power") { module.getPowerStatus(it) } as String)
        assertTrue(status.getBoolean("powerSaveMode") && status.getBoolean("batteryOptimizationExempt"))
        assertEquals(35, status.getInt("androidApi"))
    }

    @Test fun settingsTargetsOpenTheirScreens() {
        val expected = mapOf("power" to Settings.ACTION_BATTERY_SAVER_SETTINGS,
            "battery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "other" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        for ((target, action) in expected) {
            host.call(target) { module.openTrackingSettings(target, it) }
            val opened = shadowOf(host.app).nextStartedActivity
            assertEquals(action, opened.action)
            // The battery saver screen takes no data URI, while the other two targets carry a
            // package: URI for this app.
            assertEquals(if (target == "power") null else "package:${host.app.packageName}", opened.dataString)
        }
    }

    @Test fun pairedDevicesListBondedAdapters() {
        val devices = listOf("00:11:22:33:44:12", "66:77:88:99:AA:12").map { host.bluetooth.getRemoteDevice(it) }
        shadowOf(host.bluetooth).setBondedDevices(devices.toSet<BluetoothDevice>())
        val paired = JSONArray(host.call("paired") { module.getPairedObdDevices(it) } as String)
        // Addresses are compared as sets, so the order of the bonded devices does not matter.
        assertEquals(devices.map { it.address }.toSet(), (0 until paired.length()).map { paired.getJSONObject(it).getString("address") }.toSet())
    }

    @Test fun obdSampleReachesSnapshotGpsRowsServerAndNotification() {
        val address = "00:11:22:33:44:13"
        Elm327Adapter.install(address)
        // With no run started, selecting a device for run-j13 is rejected. After start the same
        // call saves the address under the running assignment.
        assertEquals(Rejected("OBD_CONNECT_FAILED"), host.call("select before start") { module.selectObdDevice(address, "run-j13", it) })
        start(config("j13"))
        host.call("select") { module.selectObdDevice(address, "run-j13", it) }
        // Connecting and reading the first round of PIDs can take longer, so this wait gets 30.
        host.await("OBD sample", 30) { snap().getJSONObject("obd").let { it.optString("state") == "CONNECTED" && !it.isNull("sample") } }
        val sample = snap().getJSONObject("obd").getJSONObject("sample")
        assertTrue(sample.getJSONObject("values").has("rpm"))
        // The codes come from the adapter installed for this address and appear in the stored
        // order.
        assertEquals(JSONArray(listOf("P0133", "P0420")).toString(), sample.getJSONArray("storedCodes").toString())
        // The fix uses the current time rather than base, so a capture taken at or shortly before
        // it exists and the GPS row can carry it.
        fix(0, System.currentTimeMillis())
        host.await("GPS row with obd") { got(server.batchUploadUrl).any { it.body.contains("\"obd\"") } }
        host.await("OBD batch") { got(server.obdUploadUrl).any { it.status == 200 } }
        // The service refreshes its notification 15 s after it started.
        host.await("notification refresh") {
            notifications.getNotification(31425)?.extras?.getCharSequence("android.subText")?.toString() == "OBD خودرو متصل است؛ پایش موتور فعال است"
        }
    }

    @Test fun bluetoothEnableResolvesOrPromptsManuallyAndOnResume() {
        start(config("j14"))
        host.call("select") { module.selectObdDevice("00:11:22:33:44:14", "run-j14", it) }
        // With Bluetooth already on, the request resolves true at once without a prompt.
        assertEquals(true, host.call("enable while on") { module.requestObdBluetoothEnable(it) })
        shadowOf(host.bluetooth).setEnabled(false)
        val prompt = ExampleHost.JsPromise("enable")
        module.requestObdBluetoothEnable(prompt)
        host.idle()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).nextStartedActivityForResult.intent.action)
        shadowOf(host.bluetooth).setEnabled(true)
        // The OK result for REQUEST_ENABLE, with the adapter now on, settles the pending promise
        // with true.
        host.react.onActivityResult(host.activity, ObdBluetooth.REQUEST_ENABLE, Activity.RESULT_OK, null)
        host.await("answer") { prompt.settled.isDone }
        assertEquals(true, prompt.settled.get())
        shadowOf(host.bluetooth).setEnabled(false)
        host.react.onHostPause()
        // Bluetooth off again while a device is selected, so resuming the host prompts once more.
        host.react.onHostResume(host.activity)
        host.idle()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).nextStartedActivityForResult?.intent?.action)
    }

    @Test fun killedServiceComesBackByAlarmOrHostResume() {
        start(config("j15"))
        assertEquals("پایش فعال ناوگان کاروان سبز", shadowOf(host.service!!.get()).lastForegroundNotification.extras.getString("android.title"))
        // Removing the task schedules a restart alarm, and destroying the service leaves the run
        // not running until that alarm fires.
        host.service!!.get().onTaskRemoved(Intent())
        assertNotNull(alarms.nextScheduledAlarm)
        host.destroyService()
        assertEquals(false, snap().getBoolean("running"))
        alarms.nextScheduledAlarm!!.operation!!.send()
        host.await("restored by alarm") { host.service != null && snap().getBoolean("running") }
        host.destroyService()
        host.await("stopped") { !snap().getBoolean("running") }
        host.react.onHostPause()
        // After the service is destroyed a second time, resuming the host alone restores it.
        host.react.onHostResume(host.activity)
        host.await("restored on resume") { host.service != null && snap().getBoolean("running") }
    }
}
