package com.eltetro.traccar.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.eltetro.traccar.EltetroTraccarModule
import com.eltetro.traccar.EltetroTraccarPackage
import com.eltetro.traccar.TrackingService
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the hosts' part around the module: the React Native app and its JS side (a React context
 * whose event emitter prints what it gets, promises that print how they settle) and the Android
 * system, through Robolectric's shadows (it starts the services the module asks for and delivers
 * fixes, broadcasts and activity results).
 */
class ExampleHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += eventName to data
            println("  JS event $eventName: $data")
        }
    }
    val react = object : BridgeReactContext(app) {
        override fun hasActiveReactInstance() = true
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = emitter as T
    }
    val module: EltetroTraccarModule
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val locations = app.getSystemService(LocationManager::class.java)
    val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
    internal var service: ServiceController<TrackingService>? = null
    private var startId = 0

    init {
        react.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.createDefault(),
            object : QueueThreadExceptionHandler { override fun handleException(e: Exception) = throw e },
        ))
        module = EltetroTraccarPackage().createNativeModules(react).single() as EltetroTraccarModule
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(bluetooth).setEnabled(true)
    }

    /** A promise as JS holds it; a rejection settles it with its code. */
    class JsPromise(private val label: String, private val quiet: Boolean = false) : PromiseImpl(null, null) {
        val settled = CompletableFuture<Any?>()
        override fun resolve(value: Any?) {
            if (!quiet) println("  $label resolved: $value")
            settled.complete(value)
        }
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
            println("  $label rejected: $code ($message)")
            settled.complete(Rejected(code))
        }
    }

    data class Rejected(val code: String?)

    /** Calls a @ReactMethod as JS does and waits, as the system runs, until its promise settles. */
    fun call(label: String, quiet: Boolean = false, method: (Promise) -> Unit): Any? {
        if (!quiet) println("> $label")
        val promise = JsPromise(label, quiet)
        method(promise)
        await(label) { promise.settled.isDone }
        return promise.settled.get()
    }

    /** Runs the main looper and starts or stops the services that the module asked for. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (shadowOf(app).nextStoppedService != null) destroyService()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service = (service ?: Robolectric.buildService(TrackingService::class.java, intent).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun destroyService() {
        service?.destroy()
        service = null
    }

    fun await(what: String, seconds: Int = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1_000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    /** Delivers one fix through the location manager, as the GPS would. */
    fun fix(latitude: Double, longitude: Double, time: Long = System.currentTimeMillis(), speed: Float = 0f) {
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            accuracy = 4f
            this.speed = speed
            speedAccuracyMetersPerSecond = 0.5f
        })
        idle()
    }
}
