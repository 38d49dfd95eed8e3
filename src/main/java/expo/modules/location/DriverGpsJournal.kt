/*
 * Stores GPS fixes in a SQLite table keyed by an owner string, so they persist until a consumer
 * deletes them by id. configure records a single owner in shared preferences, and stop or purge
 * clears it. append only writes when the caller's owner matches the configured one. Readers fetch
 * the oldest rows of one owner with read, turn them into Bundles with bundles, and delete
 * delivered rows with acknowledge, which then fires that owner's listener. The methods that touch
 * the database are synchronized on the object.
 */
package expo.modules.location

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.os.Bundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** User-scoped native journal of GPS fixes, persisted in SQLite until acknowledged. */
object DriverGpsJournal {
  /**
   * A single thread, so tasks submitted here run one at a time in submission order.
   */
  val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val listeners = mutableMapOf<String, () -> Unit>()

  fun configure(context: Context, owner: String) {
    // A blank owner, or one longer than 300 characters, throws IllegalArgumentException. commit()
    // writes synchronously and returns false on failure, which check turns into
    // IllegalStateException.
    require(owner.isNotBlank() && owner.length <= 300)
    check(
      context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).edit().putString("owner", owner).commit()
    )
  }

  fun owner(context: Context): String? =
    context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).getString("owner", null)

  fun stop(context: Context, expectedOwner: String) {
    // The owner is cleared only if it still equals expectedOwner, so a caller holding an older
    // owner cannot remove a newer one.
    if (owner(context) == expectedOwner) {
      check(
        context.getSharedPreferences("driver-gps", Context.MODE_PRIVATE).edit().remove("owner").commit()
      )
    }
  }

  @Synchronized
  fun purge(context: Context, userId: String) {
    // For userId "42" the prefix is "42:" (length 3), and the query compares substr(owner,1,3)
    // with "42:". So "42:a" matches and "420:a" does not.
    val prefix = "$userId:"
    database(context).delete(
      "fixes",
      "substr(owner,1,?)=?",
      arrayOf(prefix.length.toString(), prefix),
    )
    owner(context)?.let { if (it.startsWith(prefix)) stop(context, it) }
  }

  @Synchronized
  fun listen(owner: String, listener: (() -> Unit)?) {
    // Each owner has one listener: a later call replaces the earlier one, and null unregisters it.
    if (listener == null) listeners.remove(owner) else listeners[owner] = listener
  }

  @Synchronized
  fun append(context: Context, owner: String, locations: List<Location>) {
    // Fixes for an owner other than the configured one are dropped without error.
    if (this.owner(context) != owner) return
    val db = database(context)
    db.beginTransaction()
    try {
      locations.forEach { location ->
        if (location.latitude.isFinite() && location.longitude.isFinite()) {
          val payload =
            JSONObject()
              .put("timestamp", location.time)
              .put(
                "coords",
                JSONObject()
                  .put("latitude", location.latitude)
                  .put("longitude", location.longitude)
                  .put("accuracy", if (location.hasAccuracy()) location.accuracy else JSONObject.NULL)
                  .put("speed", if (location.hasSpeed()) location.speed else JSONObject.NULL)
                  .put("heading", if (location.hasBearing()) location.bearing else JSONObject.NULL),
              )
              .put("mocked", location.isFromMockProvider)
          // With UNIQUE(owner,captured) and CONFLICT_IGNORE, a second fix with the same owner and
          // time is a no-op, so a replayed batch adds no duplicates.
          db.insertWithOnConflict(
            "fixes",
            null,
            ContentValues().apply {
              put("owner", owner)
              put("captured", location.time)
              put("payload", payload.toString())
            },
            SQLiteDatabase.CONFLICT_IGNORE,
          )
        }
      }
      // Keep only the newest 90000 fixes across all owners.
      db.execSQL(
        "DELETE FROM fixes WHERE id NOT IN (SELECT id FROM fixes ORDER BY captured DESC,id DESC LIMIT 90000)"
      )
      db.setTransactionSuccessful()
    } finally {
      // If setTransactionSuccessful was not reached, endTransaction rolls back, so an exception
      // mid-batch discards both the inserts and the trim.
      db.endTransaction()
    }
  }

  @Synchronized
  fun read(context: Context, owner: String, limit: Int): String {
    val rows = JSONArray()
    // Rows come oldest first by captured, then id. The limit is clamped to 1..200, so 0 becomes 1
    // and 500 becomes 200.
    database(context).rawQuery(
      "SELECT id,payload FROM fixes WHERE owner=? ORDER BY captured,id LIMIT ?",
      arrayOf(owner, limit.coerceIn(1, 200).toString()),
    ).use { cursor ->
      while (cursor.moveToNext()) {
        // The id is sent as a string, and the stored payload is parsed back into an object, giving
        // entries of the form {id, location}.
        rows.put(JSONObject().put("id", cursor.getLong(0).toString()).put("location", JSONObject(cursor.getString(1))))
      }
    }
    return rows.toString()
  }

  @Synchronized
  fun acknowledge(context: Context, owner: String, idsJson: String) {
    val ids = JSONArray(idsJson)
    // More than 200 ids throws IllegalArgumentException before anything is deleted.
    require(ids.length() <= 200)
    val db = database(context)
    db.beginTransaction()
    try {
      for (index in 0 until ids.length()) {
        // Matching on owner as well as id leaves other owners' rows alone. Unknown ids delete
        // nothing.
        db.delete("fixes", "owner=? AND id=?", arrayOf(owner, ids.getString(index)))
      }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
    // The listener runs after the transaction ends, on the calling thread, while this object's
    // lock is still held.
    listeners[owner]?.invoke()
  }

  /**
   * Null fields in coords are left out of the Bundle rather than set, and a missing mocked flag
   * becomes false.
   */
  fun bundles(entries: JSONArray): ArrayList<Bundle> =
    ArrayList(
      (0 until entries.length()).map { index ->
        val location = entries.getJSONObject(index).getJSONObject("location")
        val coords = location.getJSONObject("coords")
        Bundle().apply {
          putBundle(
            "coords",
            Bundle().apply {
              listOf("latitude", "longitude", "accuracy", "speed", "heading").forEach {
                if (!coords.isNull(it)) putDouble(it, coords.getDouble(it))
              }
            },
          )
          // The timestamp is stored as a long in JSON but is put into the Bundle as a double.
          putDouble("timestamp", location.getDouble("timestamp"))
          putBoolean("mocked", location.optBoolean("mocked", false))
        }
      },
    )

  @Synchronized
  private fun database(context: Context) =
    (helper ?: Store(context.applicationContext).also { helper = it }).writableDatabase

  private var helper: Store? = null

  private class Store(context: Context) :
    SQLiteOpenHelper(context, "driver-gps-journal.db", null, 1) {
      override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
          "CREATE TABLE fixes(id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, captured INTEGER NOT NULL, payload TEXT NOT NULL, UNIQUE(owner,captured))"
        )
        // The index follows read's filter on owner and its ordering by captured, id.
        db.execSQL("CREATE INDEX fixes_owner_capture ON fixes(owner,captured,id)")
      }

      /**
       * Only schema version 1 exists, so upgrading does nothing.
       */
      override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

  const val TASK = "ELTETRO_SUPER_APP_DRIVER_LOCATION"
}
