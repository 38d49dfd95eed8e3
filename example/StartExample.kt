package com.eltetro.traccar.example

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.Location
import android.os.Bundle
import com.eltetro.traccar.obd.ObdBluetooth
import com.eltetro.traccar.stubs.Elm327Adapter
import com.eltetro.traccar.stubs.FleetServer
import com.eltetro.traccar.stubs.ShadowElm327Device
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import expo.modules.interfaces.taskManager.TaskConsumerInterface
import expo.modules.interfaces.taskManager.TaskExecutionCallback
import expo.modules.interfaces.taskManager.TaskInterface
import expo.modules.location.DriverGpsJournal
import expo.modules.location.DriverGpsTransport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/**
 * The start: calls every method of the module once, as a React Native app, its JS and the Android
 * system would, against the fleet-server and ELM327 stand-ins, printing each step's input and what
 * came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Device::class])
class StartExample {
    private val server = FleetServer("token-1").apply { start() }
    private lateinit var host: ExampleHost

    private fun config(owner: String, assignment: String, token: String = "token-1", url: String = server.uploadUrl) =
        JSONObject()
            .put("ownerId", owner).put("assignmentKey", assignment).put("deviceId", "device-$owner")
            .put("uploadUrl", url).put("batchUploadUrl", server.batchUploadUrl).put("obdUploadUrl", server.obdUploadUrl)
            .put("uploadToken", token).put("startedAt", System.currentTimeMillis() - 60_000)
            .put("notificationTitle", "Fleet run $assignment")

    private fun snapshot() = JSONObject(host.call("getSnapshot", quiet = true) { host.module.getSnapshot(it) } as String)

    private fun show(label: String, value: Any?) = println("  $label: $value")

    @Test
    fun run() {
        host = ExampleHost()
        val module = host.module
        println("registration: module '${module.name}', view managers ${com.eltetro.traccar.EltetroTraccarPackage().createViewManagers(host.react)}")
        host.react.onHostResume(host.activity)

        host.call("getInstallationId") { module.getInstallationId(it) }
        host.call("getInstallationId again") { module.getInstallationId(it) }

        // Two paired adapters; the first is the simulated engine.
        val engine = host.bluetooth.getRemoteDevice("00:11:22:33:44:55")
        Elm327Adapter.install(engine.address)
        shadowOf(host.bluetooth).setBondedDevices(setOf<BluetoothDevice>(engine, host.bluetooth.getRemoteDevice("66:77:88:99:AA:BB")))
        host.call("getPairedObdDevices") { module.getPairedObdDevices(it) }
        host.call("selectObdDevice before start") { module.selectObdDevice(engine.address, "run-1", it) }
        host.call("start with an http uploadUrl") { module.start(config("owner-1", "run-1", url = "http://localhost/api/positions").toString(), it) }

        val first = config("owner-1", "run-1")
        host.call("start $first") { module.start(first.toString(), it) }
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        show("foreground notification", notifications.getNotification(31425)?.extras?.getString("android.title"))
        host.call("start with the same config (resumes uploads)") { module.start(first.toString(), it) }
        host.call("isTracking") { module.isTracking(it) }
        show("wake lock held", ShadowPowerManager.getLatestWakeLock()?.isHeld)
        val vault = host.app.getSharedPreferences("eltetro.traccar.vault", 0).all.values.joinToString()
        show("stored config carries the token in clear", vault.contains("token-1"))

        println("capture: four fixes along a street")
        val start = System.currentTimeMillis()
        for (step in 0 until 4) host.fix(35.70 + step * 0.0002, 51.40, time = start + step * 1_000L, speed = 8f)
        println("upload: batches to ${server.batchUploadUrl}")
        host.await("batch upload") { server.received(server.batchUploadUrl).isNotEmpty() && snapshot().getLong("pending") == 0L }
        server.received(server.batchUploadUrl).forEach { show("server received", "${it.status} ${it.body.take(400)}") }
        snapshot().let { show("lastUpload", it.opt("lastUpload")); show("recentUploadAcks", it.getJSONArray("recentUploadAcks").length()) }

        println("upload: the batch endpoint answers 404, single form posts follow")
        server.batchAvailable = false
        host.fix(35.7010, 51.40, speed = 8f)
        host.await("fallback") { server.received(server.batchUploadUrl).size > 1 }
        host.fix(35.7012, 51.40, speed = 8f)
        host.await("single upload") { server.received(server.uploadUrl).isNotEmpty() && snapshot().getLong("pending") == 0L }
        server.received(server.uploadUrl).forEach { show("server received", "${it.status} ${it.body.take(400)}") }
        println("upload: the server refuses the next fix as too large (413); it is kept as rejected")
        server.refuseNext(413, null)
        host.fix(35.7014, 51.40, speed = 8f)
        host.await("rejection") { snapshot().getLong("rejected") == 1L }
        show("pending/rejected", snapshot().let { "${it.getLong("pending")}/${it.getLong("rejected")}" })

        println("OBD collection")
        host.call("selectObdDevice") { module.selectObdDevice(engine.address, "run-1", it) }
        host.await("OBD sample", 30) { snapshot().getJSONObject("obd").let { it.optString("state") == "CONNECTED" && !it.isNull("sample") } }
        show("obd", snapshot().getJSONObject("obd"))
        host.fix(35.7016, 51.40, speed = 8f)
        host.await("GPS row with obd") { server.received(server.uploadUrl).any { it.body.contains("obd") } }
        show("GPS row sent with", server.received(server.uploadUrl).last().body.take(600))
        host.await("OBD batch") { server.received(server.obdUploadUrl).isNotEmpty() }
        show("server received OBD", server.received(server.obdUploadUrl).first().body.take(300) + "…")

        println("Bluetooth off: the state follows; the enable prompt comes from the activity")
        shadowOf(host.bluetooth).setEnabled(false)
        show("obd state", snapshot().getJSONObject("obd").getString("state"))
        val prompt = ExampleHost.JsPromise("requestObdBluetoothEnable")
        host.react.runOnUiQueueThread { module.requestObdBluetoothEnable(prompt) }
        host.idle()
        show("prompt shown", shadowOf(host.activity).nextStartedActivityForResult?.intent?.action)
        shadowOf(host.bluetooth).setEnabled(true)
        host.react.onActivityResult(host.activity, ObdBluetooth.REQUEST_ENABLE, Activity.RESULT_OK, null)
        host.await("prompt answer") { prompt.settled.isDone }
        host.await("OBD reconnect", 30) { snapshot().getJSONObject("obd").optString("state") == "CONNECTED" }
        host.call("requestObdBluetoothEnable while on") { module.requestObdBluetoothEnable(it) }
        println("Bluetooth goes off while the app is away; on resume the prompt comes by itself")
        shadowOf(host.bluetooth).setEnabled(false)
        host.react.onHostPause()
        host.react.onHostResume(host.activity)
        host.idle()
        show("automatic prompt shown", shadowOf(host.activity).nextStartedActivityForResult?.intent?.action)
        shadowOf(host.bluetooth).setEnabled(true)
        host.react.onActivityResult(host.activity, ObdBluetooth.REQUEST_ENABLE, Activity.RESULT_OK, null)
        host.await("OBD reconnect", 30) { snapshot().getJSONObject("obd").optString("state") == "CONNECTED" }
        show("obd state after the answer", snapshot().getJSONObject("obd").getString("state"))

        println("location off and on")
        shadowOf(host.locations).setLocationEnabled(false)
        host.await("GPS_DISABLED") { snapshot().optString("lastError") == "GPS_DISABLED" }
        show("lastError, gps", snapshot().let { "${it.get("lastError")}, ${it.get("gps")}" })
        shadowOf(host.locations).setLocationEnabled(true)
        host.await("GPS enabled") { snapshot().getJSONObject("gps").getBoolean("enabled") }
        host.fix(35.7020, 51.40, speed = 8f)
        show("lastError, gps", snapshot().let { "${it.get("lastError")}, ${it.get("gps")}" })

        host.call("getSnapshot") { module.getSnapshot(it) }
        host.call("getPowerStatus") { module.getPowerStatus(it) }
        for (target in listOf("power", "battery", "app")) {
            host.call("openTrackingSettings($target)") { module.openTrackingSettings(target, it) }
            show("opened", shadowOf(host.app).nextStartedActivity?.action)
        }

        println("staying alive: the notification refreshes, the task is removed, the system kills the service")
        Thread.sleep(16_000)
        host.idle()
        show("notification text", notifications.getNotification(31425)?.extras?.getCharSequence("android.text"))
        host.react.onHostPause()
        host.react.onHostResume(host.activity)
        host.service!!.get().onTaskRemoved(Intent())
        host.destroyService()
        val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))
        show("restart alarm set", alarms.peekNextScheduledAlarm() != null)
        alarms.nextScheduledAlarm?.operation?.send()
        host.await("restored") { host.service != null && snapshot().getBoolean("running") }
        show("running after the alarm", snapshot().getBoolean("running"))

        host.call("stop") { module.stop(it) }
        host.call("isTracking") { module.isTracking(it) }
        show("wake lock held", ShadowPowerManager.getLatestWakeLock()?.isHeld)
        host.app.sendBroadcast(Intent(host.app, Class.forName("com.eltetro.traccar.TrackingRestartReceiver")))
        host.idle()
        show("running after a restart broadcast once stopped", snapshot().getBoolean("running"))

        println("owner-2 with a wrong token: 401 blocks uploads until start with the right one")
        host.call("start owner-2 with a wrong token") { module.start(config("owner-2", "run-2", token = "wrong").toString(), it) }
        host.fix(35.7100, 51.41, speed = 8f)
        host.await("401") { snapshot().optString("lastError") == "TRACCAR_MOBILE_AUTH_REQUIRED" }
        show("lastError", snapshot().get("lastError"))
        host.call("start owner-2 with the right token") { module.start(config("owner-2", "run-2").toString(), it) }
        show("lastError", snapshot().get("lastError"))
        val later = System.currentTimeMillis()
        host.fix(35.7102, 51.41, time = later, speed = 8f)
        host.await("owner-2 upload") { server.received().any { it.status == 200 && it.body.contains(later.toString()) } }
        show("server received with the right token", server.received().last { it.body.contains(later.toString()) }.body.take(200))

        println("purge: owner-2 keeps tracking while owner-1's data is removed")
        host.call("purge(owner-1)") { module.purge("owner-1", it) }
        show("databases", host.app.databaseList().toList())
        host.call("isTracking") { module.isTracking(it) }
        host.call("purge(owner-2)") { module.purge("owner-2", it) }
        host.call("isTracking") { module.isTracking(it) }
        show("databases", host.app.databaseList().toList())

        driverJournal()
        server.close()
    }

    /** The patched expo-location: the journal and the transport that hands batches to the JS task. */
    private fun driverJournal() {
        val app = host.app
        println("> DriverGpsJournal.configure with a blank owner")
        show("result", runCatching { DriverGpsJournal.configure(app, " ") }.exceptionOrNull() ?: "accepted")
        DriverGpsJournal.configure(app, "7:driver")
        show("owner", DriverGpsJournal.owner(app))
        var batches = 0
        // The JS task acknowledges at most two fixes a run; the transport then hands on the rest.
        val task = object : TaskInterface {
            override fun getName() = DriverGpsJournal.TASK
            override fun getAppScopeKey() = "example"
            override fun getAppUrl() = null
            override fun getConsumer(): TaskConsumerInterface? = null
            override fun getOptions() = emptyMap<String, Any>()
            override fun getOptionsBundle() = Bundle()
            override fun setOptions(options: Map<String, Any>) = Unit
            override fun execute(data: Bundle, error: Error?) = execute(data, error, null)
            override fun execute(data: Bundle, error: Error?, callback: TaskExecutionCallback?) {
                val ids = data.getStringArrayList("driverJournalIds")!!
                println("  JS task got ${ids.size} fixes of ${data.getString("driverJournalOwner")}, ids $ids; acknowledges ${ids.take(2)}")
                batches++
                DriverGpsJournal.acknowledge(app, data.getString("driverJournalOwner")!!, JSONArray(ids.take(2)).toString())
                callback?.onFinished(emptyMap())
            }
        }
        val transport = DriverGpsTransport(app, task)
        transport.start(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000).build())
        println("> capture: two deliveries of the fused callback")
        for (batch in 0 until 2) {
            transport.capture((0 until 3).map { index ->
                Location("fused").apply { latitude = 35.8 + batch * 0.01 + index * 0.001; longitude = 51.5; time = System.currentTimeMillis() + batch * 10 + index }
            })
            host.await("journal drained") { batches >= 2 * (batch + 1) && JSONArray(DriverGpsJournal.read(app, "7:driver", 200)).length() == 0 }
        }
        transport.stop()
        transport.capture(listOf(Location("fused").apply { latitude = 35.9; longitude = 51.6; time = System.currentTimeMillis() }))
        Thread.sleep(200)
        show("journal after stop and a late fix", DriverGpsJournal.read(app, "7:driver", 200))
        DriverGpsJournal.append(app, "7:driver", listOf(Location("fused").apply { latitude = 35.9; longitude = 51.6; time = 1L }))
        DriverGpsJournal.purge(app, "7")
        show("after purge(7): rows, owner", "${DriverGpsJournal.read(app, "7:driver", 200)}, ${DriverGpsJournal.owner(app)}")
    }
}
