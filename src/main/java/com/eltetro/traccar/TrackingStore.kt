package com.eltetro.traccar

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.security.MessageDigest

import org.json.JSONObject

/** Queue of captured fixes for one owner; payloads are stored encrypted by the vault. */
internal class TrackingStore(
    context: Context,
    ownerId: String,
    private val vault: TrackingVault,
) : SQLiteOpenHelper(context, "eltetro-traccar-${digest(ownerId).take(32)}.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE fixes(id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, rejection TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun enqueue(payload: JSONObject): Boolean {
        // Rejected rows count toward the 50,000 cap, and only acknowledgement deletes rows.
        check(countWhere(null) < 50_000L) { "TRACKING_QUEUE_FULL" }
        return writableDatabase.insert(
            "fixes",
            null,
            ContentValues().apply { put("payload", vault.encrypt(payload.toString())) }
        ) != -1L
    }

    @Synchronized
    fun peek(newestFirst: Boolean): QueuedFix? = pending(newestFirst, 1).firstOrNull()

    @Synchronized
    fun peekBatch(newestFirst: Boolean): List<QueuedFix> = pending(newestFirst, 50)

    @Synchronized
    fun acknowledge(id: Long) {
        writableDatabase.delete("fixes", "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun acknowledgeBatch(ids: List<Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { db.delete("fixes", "id=?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // A rejected row is kept for the counts but never sent again.
    @Synchronized
    fun retainRejected(id: Long, code: String) {
        writableDatabase.update("fixes", ContentValues().apply { put("rejection", code) }, "id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun count(): Long = countWhere("rejection IS NULL")

    @Synchronized
    fun rejectedCount(): Long = countWhere("rejection IS NOT NULL")

    // Pending rows in insertion order, or its reverse.
    private fun pending(newestFirst: Boolean, limit: Int): List<QueuedFix> = readableDatabase.rawQuery(
        "SELECT id,payload FROM fixes WHERE rejection IS NULL ORDER BY id ${if (newestFirst) "DESC" else "ASC"} LIMIT ?",
        arrayOf(limit.toString())
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(QueuedFix(cursor.getLong(0), JSONObject(vault.decrypt(cursor.getString(1)))))
            }
        }
    }

    private fun countWhere(condition: String?): Long = readableDatabase.rawQuery(
        "SELECT count(*) FROM fixes" + (condition?.let { " WHERE $it" } ?: ""),
        null
    ).use { cursor ->
        cursor.moveToFirst()
        cursor.getLong(0)
    }

    companion object {
        /** Lowercase hex SHA-256 of the UTF-8 bytes; database files are named from it. */
        fun digest(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
