/*
 * Tests DriverGpsJournal, which stores driver GPS positions for one configured owner at a time.
 * configure() picks the owner whose positions append() keeps, and read() returns an owner's rows
 * as a JSON array ordered by position time. acknowledge() deletes by id within one owner and
 * notifies that owner's listener. Earlier owners' rows stay readable after the owner changes, and
 * purge() removes every owner sharing the part before the colon. Blank or overlong owners are
 * refused without changing the configured one.
 */
package expo.modules.location

import android.location.Location
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// DriverGpsJournal is a process-wide object over one database, so each test uses its own owners.
@RunWith(RobolectricTestRunner::class)
class DriverGpsJournalTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the time varies, so rows are told apart by timestamp.
     */
    private fun fixes(vararg times: Long) = times.map { t -> Location("gps").apply { latitude = 1.0; longitude = 2.0; time = t } }

    private fun append(owner: String, vararg times: Long) = DriverGpsJournal.append(context, owner, fixes(*times))

    /**
     * read() returns a JSON array string in which each row has an id and a location with a
     * timestamp.
     */
    private fun rows(owner: String, limit: Int = 200) = JSONArray(DriverGpsJournal.read(context, owner, limit)).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun times(owner: String, limit: Int = 200) = rows(owner, limit).map { it.getJSONObject("location").getLong("timestamp") }

    @Test
    fun appendKeepsOnlyConfiguredOwnerAndReadOnlyOwnRows() {
        DriverGpsJournal.configure(context, "1:a")
        // Appends for an owner other than the configured one are dropped.
        append("1:b", 1)
        append("1:a", 2, 3)
        DriverGpsJournal.configure(context, "1:b")
        append("1:b", 4)
        // After the switch, 1:a can no longer append, but its two earlier rows stay readable.
        append("1:a", 5)
        assertEquals(listOf(2L, 3L), times("1:a"))
        assertEquals(listOf(4L), times("1:b"))
    }

    @Test
    fun purgeMatchesWholeUserIdPrefix() {
        DriverGpsJournal.configure(context, "4:x")
        append("4:x", 1)
        DriverGpsJournal.configure(context, "42:y")
        append("42:y", 2)
        // Purging 4 leaves 42:y and the configured owner in place, so the match is on the whole
        // part before the colon.
        DriverGpsJournal.purge(context, "4")
        assertEquals(emptyList<Long>(), times("4:x"))
        assertEquals(listOf(2L), times("42:y"))
        assertEquals("42:y", DriverGpsJournal.owner(context))
        DriverGpsJournal.purge(context, "42")
        assertEquals(emptyList<Long>(), times("42:y"))
        // Purging the configured owner's prefix also clears the configured owner.
        assertNull(DriverGpsJournal.owner(context))
    }

    @Test
    fun readLimitIsClampedToOneThroughTwoHundredOldestFirst() {
        DriverGpsJournal.configure(context, "3:a")
        // 205 positions with times 1_000 down to 796, appended latest first.
        append("3:a", *LongArray(205) { 1_000L - it })
        // A limit of 0 is raised to 1 and returns 796, the earliest time, not the first appended
        // row.
        assertEquals(listOf(796L), times("3:a", 0))
        val batch = times("3:a", 500)
        assertEquals(200, batch.size)
        // A limit of 500 is cut to 200: times 796 to 995.
        assertEquals(995L, batch.last())
    }

    @Test
    fun acknowledgeDeletesOnlyOwnersIdsAndNotifiesListener() {
        DriverGpsJournal.configure(context, "5:a")
        append("5:a", 1, 2)
        DriverGpsJournal.configure(context, "5:b")
        append("5:b", 3)
        var calls = 0
        DriverGpsJournal.listen("5:b") { calls++ }
        val ids = rows("5:a").map { it.getString("id") }
        // 5:b acknowledging 5:a's ids deletes nothing, yet the 5:b listener still fires.
        DriverGpsJournal.acknowledge(context, "5:b", JSONArray(ids).toString())
        assertEquals(listOf(1L, 2L), times("5:a"))
        assertEquals(listOf(3L), times("5:b"))
        assertEquals(1, calls)
        DriverGpsJournal.acknowledge(context, "5:a", JSONArray(listOf(ids[0])).toString())
        assertEquals(listOf(2L), times("5:a"))
        // More than 200 ids are refused before anything is deleted.
        assertThrows(IllegalArgumentException::class.java) {
            // 201 ids, even repeated ones, are refused before any row is deleted.
            DriverGpsJournal.acknowledge(context, "5:a", JSONArray(List(201) { ids[1] }).toString())
        }
        assertEquals(listOf(2L), times("5:a"))
        // Removes the listener so it does not outlive this test in the process-wide object.
        DriverGpsJournal.listen("5:b", null)
    }

    @Test
    fun blankOrOverlongOwnerIsRefused() {
        DriverGpsJournal.configure(context, "6:a")
        assertThrows(IllegalArgumentException::class.java) { DriverGpsJournal.configure(context, " ") }
        assertThrows(IllegalArgumentException::class.java) { DriverGpsJournal.configure(context, "x".repeat(301)) }
        // A refused owner leaves the configured owner unchanged.
        assertEquals("6:a", DriverGpsJournal.owner(context))
    }
}
