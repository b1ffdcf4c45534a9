/*
 * Drives SigaLocation's delivery tracking from end to end. startDeliveryTracking takes an order
 * id, three ids, the TestBackend url, a key and an interval, and the fixes AppHost reports reach
 * SigaDeliveryService, whose posts the backend records. The tests cover the payload fields,
 * restart on boot, the heading and cooldown rules, incomplete config, replies that are not
 * "success" and the service stopping itself. The backend is closed after every test.
 */
package com.alrivel.sigamobile

import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeliveryTrackingTest {
    private val host = AppHost()
    private val backend = TestBackend()

    @After
    fun close() = backend.close()

    /**
     * The interval is passed as an Int because AppHost.convert maps the argument to the method's
     * int parameter.
     */
    private fun start(ordenid: String = "ORD-1", intervalMs: Int = 3000) =
        host.call("SigaLocation", "startDeliveryTracking", ordenid, "7", "ventas", "15", backend.url, "key-d", intervalMs)

    private fun stop() = host.call("SigaLocation", "stopDeliveryTracking")

    private fun active() = host.call("SigaLocation", "isDeliveryTrackingActive")

    @Test
    fun startSendsEachFixWithItsPayloadAndStopEndsIt() {
        start()
        assertEquals(true, active())
        host.fix(-12.0464, -77.0428, 5f, 4.2f)
        val sent = backend.next()
        assertEquals("key-d", sent.apiKey)
        val json = sent.json
        assertEquals("7", json.getString("empid"))
        assertEquals("ventas", json.getString("agente_sql"))
        assertEquals("15", json.getString("usr_id"))
        assertEquals("ORD-1", json.getString("ordenid"))
        assertEquals(-12.0464, json.getDouble("lat"), 0.0)
        assertEquals(-77.0428, json.getDouble("lng"), 0.0)
        assertEquals(5.0, json.getDouble("precision"), 0.0)
        // A speed of 4.2 m/s times 3.6 gives 15.12, so velocidad is sent in km/h.
        assertEquals(15.12, json.getDouble("velocidad"), 0.0)

        stop()
        assertEquals(false, active())
        assertNull(host.running(SigaDeliveryService::class.java))
    }

    @Test
    fun bootRestartsDeliveryOnlyWhileActiveWithFullConfig() {
        start()
        host.events.clear()
        host.boot()
        assertTrue("started SigaDeliveryService" in host.events)

        stop()
        host.events.clear()
        host.boot()
        assertFalse("started SigaDeliveryService" in host.events)

        // An empty ordenid counts as incomplete config, so boot does not start the service even
        // though tracking was started.
        start(ordenid = "")
        host.events.clear()
        host.boot()
        assertFalse("started SigaDeliveryService" in host.events)
    }

    @Test
    fun headingAppearsAfterThreeMetresAndCooldownDropsEarlyFixes() {
        start(intervalMs = 1000)
        host.fix(0.0, 0.0, 5f, 0f)
        assertFalse(backend.next().json.has("heading"))

        host.advance(1000)
        host.fix(0.0, 0.0001, 5f, 0f) // within 2.5 s of the last send: dropped
        host.advance(1800)
        host.fix(0.0, 0.0001, 5f, 0f) // 11 m east of the first
        assertEquals(90.0, backend.next().json.getDouble("heading"), 0.01)

        host.advance(2800)
        host.fix(0.00001, 0.0001, 5f, 0f) // 1 m north: the heading stays
        assertEquals(90.0, backend.next().json.getDouble("heading"), 0.01)
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun incompleteConfigSendsNothing() {
        start(ordenid = "")
        host.fix(-12.0464, -77.0428, 5f, 0f)
        // This waits one second for a request that never comes.
        assertNull(backend.requests.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun aStatusOtherThanSuccessCountsAsFailed() {
        // The reply is HTTP 200, but its status is "error".
        backend.reply = { 200 to """{"status":"error"}""" }
        start()
        host.fix(-12.0464, -77.0428, 5f, 0f)
        backend.next()
        // The failure shows only in the log, so the test looks for the line under the SigaDelivery
        // tag.
        eventually { ShadowLog.getLogsForTag("SigaDelivery").any { it.msg.startsWith("Envío delivery falló") } }
    }

    @Test
    fun serviceStopsItselfWhenNotActive() {
        start()
        stop()
        // The system restarts a sticky service after stop(): it finds "active" at "0".
        val restarted = Robolectric.buildService(SigaDeliveryService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }
}
