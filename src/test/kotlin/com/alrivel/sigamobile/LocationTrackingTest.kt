/*
 * Runs the location feature end to end under Robolectric. Each test calls the SigaLocation and
 * SigaLocationStorage modules through AppHost.call and feeds GPS fixes with host.fix. It then
 * checks either the requests the local TestBackend received or the rows left in the SQLite outbox.
 * Each test instance gets a fresh host and backend, and the @After step stops the server so its
 * port is released.
 */
package com.alrivel.sigamobile

import android.Manifest
import android.app.Notification
import android.os.Build
import android.os.PowerManager
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    private val host = AppHost()
    private val backend = TestBackend()

    @After
    fun close() = backend.close()

    /**
     * The URL points at this test's backend. "key-1" comes back in each request's X-API-KEY
     * header, and "Ruta Norte" becomes the foreground notification's title, as the first test
     * checks.
     */
    private fun startLocation() =
        host.call("SigaLocation", "startLocation", backend.url, "key-1", 60000, "Ruta Norte")

    /**
     * getOutboxCount answers with a map; only its "total" entry is read, an Int such as 1.
     */
    private fun outboxCount() = (host.call("SigaLocationStorage", "getOutboxCount") as WritableMap).toHashMap()["total"]

    @Test
    fun startSendsEachFixAndStopEndsTheUpdates() {
        startLocation()
        // running gives null once the service has stopped, which the checks after stopLocation
        // rely on.
        val service = host.running(SigaLocationService::class.java)
        assertNotNull(service)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Ruta Norte", notification.extras.getString(Notification.EXTRA_TITLE))

        host.fix(-12.0464, -77.0428, 8f, 0f)
        val sent = backend.next()
        assertEquals("key-1", sent.apiKey)
        val json = sent.json
        assertEquals(-12.0464, json.getDouble("lat"), 0.0)
        assertEquals(-77.0428, json.getDouble("lng"), 0.0)
        assertEquals(8.0, json.getDouble("precision"), 0.0)
        // Battery and device name are not passed to fix, yet the payload must carry 85 and
        // Build.MODEL.
        assertEquals(85, json.getInt("battery"))
        assertEquals(Build.MODEL, json.getString("device_name"))

        host.call("SigaLocation", "stopLocation")
        assertNull(host.running(SigaLocationService::class.java))
        host.fix(-12.0, -77.0, 8f, 0f)
        // A one-second wait that finds nothing queued shows the fix after stopLocation produced no
        // request.
        assertNull(backend.requests.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun aFixTheBackendRefusesStaysInTheOutbox() {
        // An HTTP 200 whose status is "error" still counts as refused, so the fix must be kept.
        backend.reply = { 200 to """{"status":"error"}""" }
        startLocation()
        host.fix(-12.0464, -77.0428, 8f, 0f)
        backend.next()
        // The outbox row is written after the server has answered, so next() returning is not
        // enough; eventually polls until the count reaches 1.
        eventually { outboxCount() == 1 }

        val row = SigaLocationDb.get().rawQuery(
            "SELECT payload, type, latitude, longitude, battery, device_name FROM location_outbox", null,
        )
        row.moveToFirst()
        assertEquals(-12.0464, JSONObject(row.getString(0)).getDouble("lat"), 0.0)
        assertEquals("full", row.getString(1))
        assertEquals(-12.0464, row.getDouble(2), 0.0)
        assertEquals(-77.0428, row.getDouble(3), 0.0)
        assertEquals(85, row.getInt(4))
        assertEquals(Build.MODEL, row.getString(5))
        row.close()
    }

    @Test
    fun bootRestartsTrackingOnlyWithStoredConfig() {
        host.boot()
        assertNull(host.running(SigaLocationService::class.java))

        startLocation()
        host.call("SigaLocation", "stopLocation")
        // An interval that is not a number is stored before boot, and the check below expects it
        // replaced by "900000".
        host.call("SigaLocationStorage", "setConfig", "intervalMs", "abc")
        host.boot()
        assertNotNull(host.running(SigaLocationService::class.java))
        assertEquals("900000", host.call("SigaLocationStorage", "getConfig", "intervalMs"))
        host.fix(-12.0464, -77.0428, 8f, 0f)
        assertEquals("key-1", backend.next().apiKey)
    }

    @Test
    fun batteryExemptionAndNotificationPermission() {
        assertEquals(false, host.call("SigaLocation", "isBatteryOptimizationExempt"))
        shadowOf(host.app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, host.call("SigaLocation", "isBatteryOptimizationExempt"))

        assertEquals(false, host.call("SigaLocation", "isNotificationPermissionGranted"))
        // The request must use code 1001 and ask only for POST_NOTIFICATIONS; granting it
        // afterwards flips the check to true.
        host.call("SigaLocation", "requestNotificationPermission")
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, host.call("SigaLocation", "isNotificationPermissionGranted"))
    }
}
