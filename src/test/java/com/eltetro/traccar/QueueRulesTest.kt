/*
 * Exercises the two on-device upload queues and the vault under Robolectric, each test opening its
 * stores under its own name. The tracking queue serves batches of 50 and the OBD queue batches of
 * 20, oldest or newest first. In both queues, rows marked rejected stay stored and are counted
 * apart, but they are skipped when batches are served. Rejected rows still count toward each
 * queue's cap, so a full queue refuses new rows with an IllegalStateException naming the queue.
 * The vault encrypts both the saved config and the tracking queue's payloads.
 */
package com.eltetro.traccar

import android.database.SQLException
import android.database.sqlite.SQLiteOpenHelper
import com.eltetro.traccar.obd.ObdStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The queues (TrackingStore, ObdStore) and the vault that encrypts what they hold. */
@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One vault per test instance, shared by every TrackingStore the test opens, so rows written
     * through a store can be read back by a fresh vault on the same app.
     */
    private val vault = TrackingVault(app)

    // Fills a table up to one row short of its cap with rejected rows, in one statement.
    private fun fill(store: SQLiteOpenHelper, into: String, values: String, rows: Int) = store.writableDatabase.execSQL(
        "INSERT INTO $into WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<$rows) SELECT $values FROM n")

    @Test fun trackingQueuePeeksNewestOrOldestAndSkipsRejectedRows() {
        TrackingStore(app, "q1", vault).use { store ->
            repeat(52) { store.enqueue(JSONObject().put("n", it)) }
            fun List<QueuedFix>.ns() = map { it.payload.getInt("n") }
            // 52 rows go in, so the newest batch is 51 down to 2, which is 50 rows newest first;
            // the oldest batch below is 0..49.
            assertEquals((51 downTo 2).toList(), store.peekBatch(true).ns())
            assertEquals((0..49).toList(), store.peekBatch(false).ns())
            store.retainRejected(store.peek(true)!!.id, "UPLOAD_TOO_LARGE")
            // Rejecting the newest row moves it out of count() into rejectedCount(): 52 rows
            // become 51 pending and 1 rejected.
            assertEquals(51L to 1L, store.count() to store.rejectedCount())
            // The newest peek now skips the rejected row 51 and lands on 50.
            assertEquals(50, store.peek(true)!!.payload.getInt("n"))
            store.acknowledgeBatch(store.peekBatch(false).take(3).map { it.id })
            assertEquals(3, store.peek(false)!!.payload.getInt("n"))
            // Acknowledging 0, 1 and 2 deletes them, leaving 48 pending, while the rejected row
            // stays.
            assertEquals(48L to 1L, store.count() to store.rejectedCount())
        }
    }

    @Test fun obdQueueSendsTwentyOldestOrNewestAndCountsRejections() {
        ObdStore(app, "o1").use { store ->
            repeat(25) { store.enqueue(JSONObject().put("sampleId", "s$it")) }
            // 25 samples against a batch cap of 20: oldest gives s0..s19, newest gives s24 down to
            // s5, and each batch id is the sampleId.
            assertEquals((0..19).map { "s$it" }, store.batch(false).map { it.id })
            assertEquals((24 downTo 5).map { "s$it" }, store.batch(true).map { it.id })
            listOf("s0", "s1", "s2").forEach { store.reject(it, "TRACCAR_MOBILE_REQUEST_INVALID") }
            store.acknowledge("s3")
            // 25 minus 3 rejected minus 1 acknowledged leaves 21 pending beside 3 rejected, and
            // the oldest pending is then s4.
            assertEquals(21L to 3L, store.counts())
            assertEquals("s4", store.batch(false).first().id)
            // A sampleId already in the table makes the insert fail with SQLException instead of
            // adding a second row.
            assertThrows(SQLException::class.java) { store.enqueue(JSONObject().put("sampleId", "s4")) }
        }
    }

    @Test fun queuesRefuseRowsAtTheirCapCountingRejectedOnes() {
        TrackingStore(app, "cap", vault).use { store ->
            fill(store, "fixes(payload,rejection)", "'x','R'", 49_999)
            // The fill left 49,999 rejected rows, so this row is the 50,000th and the last one
            // accepted.
            assertTrue(store.enqueue(JSONObject()))
            // The next row would be the 50,001st, so it is refused with the tracking queue's
            // message.
            assertEquals("TRACKING_QUEUE_FULL", assertThrows(IllegalStateException::class.java) { store.enqueue(JSONObject()) }.message)
        }
        ObdStore(app, "cap").use { store ->
            fill(store, "observations(id,payload,rejection)", "'r'||i,'x','R'", 29_999)
            // 'r'||i gave the filler rows unique ids r1..r29999; this sample brings the table to
            // 30,000, its cap.
            store.enqueue(JSONObject().put("sampleId", "last"))
            assertEquals("OBD_QUEUE_FULL", assertThrows(IllegalStateException::class.java) { store.enqueue(JSONObject().put("sampleId", "over")) }.message)
        }
    }

    @Test fun vaultKeepsConfigAndQueuedRowsEncryptedUntilDisabled() {
        val config = JSONObject().put("ownerId", "v").put("uploadToken", "secret-token-42")
        vault.save(config)
        assertEquals(config.toString(), TrackingVault(app).active().toString())
        val prefs = File(app.dataDir, "shared_prefs/eltetro.traccar.vault.xml").readText()
        // The vault's preferences file holds a config entry but never the token in plain text.
        assertTrue(prefs.contains("name=\"config\"") && !prefs.contains("secret-token-42"))
        TrackingStore(app, "v", vault).use { store ->
            store.enqueue(config)
            // Reads the raw column without going through the store, to see exactly what was
            // written.
            val stored = store.readableDatabase.rawQuery("SELECT payload FROM fixes", null).use { it.moveToFirst(); it.getString(0) }
            assertFalse(stored.contains("secret-token-42"))
            // A new vault instance on the same app decrypts the row back to the original JSON, so
            // the key outlives the vault object.
            assertEquals(config.toString(), TrackingVault(app).decrypt(stored))
        }
        // Two encryptions of the same text differ, so equal payloads cannot be matched by their
        // stored form.
        assertNotEquals(vault.encrypt("same"), vault.encrypt("same"))
        vault.disable()
        // After disable, a new vault on the same app finds no active config.
        assertNull(TrackingVault(app).active())
    }
}
