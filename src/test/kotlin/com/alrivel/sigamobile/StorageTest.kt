/*
 * Tests the SigaLocationStorage module through AppHost.call. It covers session, schedule and
 * config values, the outbox of unsent fixes with its flush to TestBackend, the location history
 * and the two clearing calls. The outbox test fills its SQLite table directly through
 * SigaLocationDb.get(), and it and the history test check the row caps.
 */
package com.alrivel.sigamobile

import android.content.ContentValues
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val host = AppHost()
    private val backend = TestBackend()

    @After
    fun close() = backend.close()

    private fun storage(method: String, vararg args: Any?) = host.call("SigaLocationStorage", method, *args)

    private fun outboxCount() = (storage("getOutboxCount") as WritableMap).toHashMap()["total"]

    /**
     * The module returns a WritableArray of WritableMaps; toArrayList turns each into a plain map
     * keyed by column name, such as "latitude".
     */
    private fun history(limit: Int, offset: Int) =
        (storage("getLocationHistory", limit, offset) as WritableArray).toArrayList().map { it as Map<*, *> }

    @Test
    fun sessionScheduleAndConfigAreSetReadAndDeleted() {
        assertNull(storage("getSession"))
        // A second set overwrites the first, so only "b" is read back.
        storage("setSession", "a")
        storage("setSession", "b")
        assertEquals("b", storage("getSession"))
        storage("deleteSession")
        assertNull(storage("getSession"))

        storage("setSchedule", "s1")
        storage("setSchedule", "s2")
        assertEquals("s2", storage("getSchedule"))
        storage("deleteSchedule")
        assertNull(storage("getSchedule"))

        storage("setConfig", "theme", "dark")
        storage("setConfig", "lang", "es")
        assertEquals("dark", storage("getConfig", "theme"))
        // Deleting one config key leaves the others, so "lang" still reads "es".
        storage("deleteConfig", "theme")
        assertNull(storage("getConfig", "theme"))
        assertEquals("es", storage("getConfig", "lang"))
    }

    @Test
    fun flushSendsTheOutboxAndKeepsWhatTheBackendRefuses() {
        // Positive latitudes are accepted and others get a 500 with an empty body, so of the two
        // rows below exactly one syncs.
        backend.reply = { if (it.json.getDouble("lat") > 0) 200 to """{"status":"success"}""" else 500 to "" }
        storage("setConfig", "apiKey", "key-s")
        storage("addToOutbox", """{"lat":1.5,"lng":2.5}""", "full", 1.5, 2.5, 80, "dev")
        storage("addToOutbox", """{"lat":-1.5,"lng":2.5}""", "full", -1.5, 2.5, 70, "dev")
        assertEquals(2, outboxCount())

        val result = (storage("flushOutbox", backend.url) as WritableMap).toHashMap()
        assertEquals(1, result["synced"])
        assertEquals("key-s", backend.next().apiKey)
        assertEquals(1, outboxCount())
        val row = history(10, 0).single()
        assertEquals(1.5, row["latitude"])
        assertEquals(80, row["battery"])
        // Only the synced fix moves to history, tagged "synced_from_outbox"; the refused one stays
        // in the outbox, leaving a count of 1.
        assertEquals("synced_from_outbox", row["resultado_api"])
    }

    @Test
    fun outboxKeepsTheNewest1000() {
        // The result is unused; the call runs the module before its database is written to
        // directly.
        storage("getOutboxCount")
        val db = SigaLocationDb.get()
        db.beginTransaction()
        // 999 rows go in within one transaction, so the two calls below bring the table to 1000
        // and then 1001. The cap drops the lowest id, payload "0", which leaves "1" as the oldest.
        repeat(999) { i ->
            db.insert("location_outbox", null, ContentValues().apply {
                put("payload", "$i")
                put("created_at", 0)
            })
        }
        db.setTransactionSuccessful()
        db.endTransaction()
        storage("addToOutbox", "999", "full", 0.0, 0.0, 0, "")
        storage("addToOutbox", "1000", "full", 0.0, 0.0, 0, "")
        assertEquals(1000, outboxCount())
        val oldest = db.rawQuery("SELECT payload FROM location_outbox ORDER BY id LIMIT 1", null)
        oldest.moveToFirst()
        assertEquals("1", oldest.getString(0))
        oldest.close()
    }

    @Test
    fun historyPagesNewestFirstAndKeepsTheNewest100() {
        for (i in 1..3) {
            storage("addToHistory", i.toDouble(), 0.0, 50, "dev", "ok")
            host.advance(5)
        }
        assertEquals(3, storage("getLocationHistoryCount"))
        // Newest first: limit 2 at offset 0 gives 3.0 and 2.0, and offset 2 gives the remaining
        // 1.0.
        assertEquals(listOf(3.0, 2.0), history(2, 0).map { it["latitude"] })
        assertEquals(listOf(1.0), history(2, 2).map { it["latitude"] })

        for (i in 4..101) {
            storage("addToHistory", i.toDouble(), 0.0, 50, "dev", "ok")
            host.advance(2)
        }
        assertEquals(100, storage("getLocationHistoryCount"))
        // 101 entries were added, so the cap removed latitude 1.0 and the 100th newest, at offset
        // 99, is 2.0.
        assertEquals(2.0, history(1, 99).single()["latitude"])
    }

    @Test
    fun clearLocationsKeepsSessionAndConfigClearAllKeepsNothing() {
        storage("setSession", "s")
        storage("setConfig", "theme", "dark")
        storage("addToOutbox", JSONObject().toString(), "full", 1.0, 1.0, 1, "dev")
        storage("addToHistory", 1.0, 1.0, 1, "dev", "ok")

        // clearLocations empties the outbox and history but keeps session and config; clearAll
        // then removes those too.
        storage("clearLocations")
        assertEquals(0, outboxCount())
        assertEquals(0, storage("getLocationHistoryCount"))
        assertEquals("s", storage("getSession"))
        assertEquals("dark", storage("getConfig", "theme"))

        storage("clearAll")
        assertNull(storage("getSession"))
        assertNull(storage("getConfig", "theme"))
    }
}
