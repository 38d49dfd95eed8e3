/*
 * Runs DriverGpsTransport end to end against a TaskInterface that records each batch and
 * acknowledges two positions per run. Captured positions go into the journal under the configured
 * owner and reach the task in a bundle with their journal ids and owner. The transport delivers
 * again while rows remain unacknowledged, until the journal is empty. After stop(), new captures
 * reach neither the journal nor the task, and DriverGpsJournal.stop clears the owner only when it
 * matches the one given.
 */
package expo.modules.location

import android.location.Location
import android.os.Bundle
import com.eltetro.traccar.example.ExampleHost
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import expo.modules.interfaces.taskManager.TaskConsumerInterface
import expo.modules.interfaces.taskManager.TaskExecutionCallback
import expo.modules.interfaces.taskManager.TaskInterface
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverGpsTransportTest {
    private val host = ExampleHost()
    private val app = host.app

    /**
     * Latitude equals n, so the recorded latitudes show which positions a batch carried.
     */
    private fun fix(n: Int) = Location("fused").apply { latitude = n.toDouble(); longitude = 51.5; time = 1_000L * n }

    // Plays the JS task: records each batch's latitudes and acknowledges at most two fixes a run.
    private val batches = mutableListOf<List<Double>>()
    private val task = object : TaskInterface {
        override fun getName() = DriverGpsJournal.TASK
        override fun getAppScopeKey() = "test"
        override fun getAppUrl() = null
        override fun getConsumer(): TaskConsumerInterface? = null
        override fun getOptions() = emptyMap<String, Any>()
        override fun getOptionsBundle() = Bundle()
        override fun setOptions(options: Map<String, Any>) = Unit
        // The two-argument form forwards with no callback.
        override fun execute(data: Bundle, error: Error?) = execute(data, error, null)
        override fun execute(data: Bundle, error: Error?, callback: TaskExecutionCallback?) {
            batches += data.getParcelableArrayList("locations", Bundle::class.java)!!.map { it.getBundle("coords")!!.getDouble("latitude") }
            // Acknowledging only two ids per run leaves position 3 for a second delivery.
            val ids = data.getStringArrayList("driverJournalIds")!!.take(2)
            DriverGpsJournal.acknowledge(app, data.getString("driverJournalOwner")!!, JSONArray(ids).toString())
            callback?.onFinished(emptyMap())
        }
    }

    @Test fun capturedFixesReachTaskInBatchesUntilAcknowledgedAndNotAfterStop() {
        DriverGpsJournal.configure(app, "17:t")
        val transport = DriverGpsTransport(app, task)
        transport.start(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000).build())
        transport.capture((1..3).map(::fix))
        // Waits until a second batch has arrived and the owner's rows read as an empty array.
        host.await("journal drained") { batches.size == 2 && DriverGpsJournal.read(app, "17:t", 200) == "[]" }
        // The first run carries 1, 2 and 3; only 3 is left unacknowledged, so the second carries 3
        // alone.
        assertEquals(listOf(listOf(1.0, 2.0, 3.0), listOf(3.0)), batches)
        transport.stop()
        transport.capture(listOf(fix(4)))
        // Waits on an empty job on the journal's worker and idles the host, so a late handling of
        // position 4 would show before the checks.
        DriverGpsJournal.worker.submit {}.get()
        host.idle()
        assertEquals("[]", DriverGpsJournal.read(app, "17:t", 200))
        assertEquals(2, batches.size)
        // Clears the owner so the process-wide journal starts clean for other tests.
        DriverGpsJournal.stop(app, "17:t")
    }

    @Test fun journalStopClearsOnlyTheExpectedOwner() {
        DriverGpsJournal.configure(app, "18:new")
        // A stop naming an owner other than the configured one leaves it in place.
        DriverGpsJournal.stop(app, "18:old")
        assertEquals("18:new", DriverGpsJournal.owner(app))
        DriverGpsJournal.stop(app, "18:new")
        assertNull(DriverGpsJournal.owner(app))
    }
}
