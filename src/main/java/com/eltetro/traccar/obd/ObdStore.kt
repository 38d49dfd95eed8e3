/*
 * Keeps a per-owner SQLite queue of encrypted observation payloads. enqueue stores each payload
 * under its sampleId, and batch returns up to 20 unrejected rows, oldest or newest first,
 * decrypted. acknowledge deletes a row, while reject marks it so later batches skip it. Every
 * public method is synchronized on the store instance.
 */
package com.eltetro.traccar.obd

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.eltetro.traccar.TrackingStore
import com.eltetro.traccar.TrackingVault

import org.json.JSONObject

internal class ObdStore(context: Context, owner: String) : SQLiteOpenHelper(context, databaseName(owner), null, 1) {
    private val vault = TrackingVault(context)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE observations(sequence INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id TEXT NOT NULL UNIQUE, payload TEXT NOT NULL, rejection TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun enqueue(payload: JSONObject) {
        // Rejected rows also count toward the 30,000-row cap.
        check(countAll() < 30_000L) { "OBD_QUEUE_FULL" }
        val inserted = writableDatabase.insertOrThrow(
            "observations",
            null,
            ContentValues().apply {
                // A repeated sampleId breaks the UNIQUE constraint, so insertOrThrow throws
                // instead of storing a second copy.
                put("id", payload.getString("sampleId"))
                put("payload", vault.encrypt(payload.toString()))
            }
        )
        check(inserted != -1L)
    }

    @Synchronized
    fun batch(newest: Boolean): List<QueuedObd> = readableDatabase.rawQuery(
        "SELECT id,payload FROM observations WHERE rejection IS NULL ORDER BY sequence " +
            "${if (newest) "DESC" else "ASC"} LIMIT 20",
        null
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(QueuedObd(cursor.getString(0), JSONObject(vault.decrypt(cursor.getString(1)))))
            }
        }
    }

    @Synchronized
    fun acknowledge(id: String) {
        writableDatabase.delete("observations", "id=?", arrayOf(id))
    }

    @Synchronized
    fun reject(id: String, reason: String) {
        writableDatabase.update("observations", ContentValues().apply { put("rejection", reason) }, "id=?", arrayOf(id))
    }

    // Pending and rejected observation counts.
    @Synchronized
    fun counts(): Pair<Long, Long> = readableDatabase.rawQuery(
        "SELECT count(*),count(rejection) FROM observations",
        null
    ).use { cursor ->
        cursor.moveToFirst()
        // count(rejection) counts only non-null reasons, so pending is the total minus rejected;
        // e.g. 12 rows with 3 rejected gives (9, 3).
        Pair(cursor.getLong(0) - cursor.getLong(1), cursor.getLong(1))
    }

    private fun countAll(): Long =
        readableDatabase.rawQuery("SELECT count(*) FROM observations", null).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }

    companion object {
        /**
         * Each distinct 32-character prefix of the owner's digest gets its own database file.
         */
        fun databaseName(owner: String): String = "eltetro-obd-${TrackingStore.digest(owner).take(32)}.db"
    }
}
