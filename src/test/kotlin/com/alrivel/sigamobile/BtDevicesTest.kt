/*
 * Exercises BtDevicesModule through AppHost.call as JS would, while PrinterShadow captures the
 * bytes the connected printer receives. Each test gets a fresh AppHost. connect() pairs the device
 * and connects it, and it has to come before any print call, because printing without a connection
 * rejects with BT_ERROR.
 */
package com.alrivel.sigamobile

import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BtDevicesTest {
    private val host = AppHost()

    private fun bt(method: String, vararg args: Any?) = host.call("BtDevices", method, *args)

    private fun connect() {
        host.pair("PT-210", ADDRESS)
        assertEquals(true, bt("connectPrinter", ADDRESS))
    }

    @Test
    fun bluetoothOnAndPairedDevices() {
        // Before pair() the adapter is off, so this resolves false.
        assertEquals(false, bt("isEnabled"))
        host.pair("PT-210", ADDRESS)
        assertEquals(true, bt("isEnabled"))
        val devices = (bt("getBondedDevices") as WritableArray).toArrayList()
        assertEquals(listOf(mapOf("name" to "PT-210", "address" to ADDRESS)), devices)
    }

    @Test
    fun connectPrintTextAndBytesThenDisconnect() {
        connect()
        bt("printText", "\u001b@Año\n")
        bt("printBytes", listOf(27, 100, 255, 256))
        // ESC @ is 1b 40, "Año" arrives as 41 f1 6f with ñ as the single byte f1, and LF is 0a.
        // Each int is cut to its low 8 bits, so 255 gives ff and 256 gives 00.
        val expected = byteArrayOf(0x1b, 0x40, 0x41, 0xf1.toByte(), 0x6f, 0x0a, 0x1b, 0x64, 0xff.toByte(), 0x00)
        assertArrayEquals(expected, PrinterShadow.received())

        assertEquals(true, bt("disconnectPrinter"))
        // After disconnectPrinter the printer counts as not connected.
        val e = assertThrows(AppHost.Rejected::class.java) { bt("printText", "x") }
        assertEquals("BT_ERROR", e.code)
        assertEquals("Impresora no conectada", e.message)
    }

    @Test
    fun connectingWithBluetoothOffRejects() {
        val e = assertThrows(AppHost.Rejected::class.java) { bt("connectPrinter", ADDRESS) }
        assertEquals("Bluetooth no disponible o apagado", e.message)
    }

    @Test
    fun printsAGrayImageDitheredInEscStarBands() {
        connect()
        bt("printBase64Bitmap", GRAY_2X1_PNG)
        val received = PrinterShadow.received()
        // Line spacing set to 24 dots (ESC 3 24) so bands meet, and the default (ESC 2) restored.
        assertArrayEquals(byteArrayOf(0x1b, 0x33, 24), received.copyOfRange(0, 3))
        assertArrayEquals(byteArrayOf(0x1b, 0x32), received.copyOfRange(received.size - 2, received.size))
        val bytes = received.copyOfRange(3, received.size - 2)
        // Scaled to 384x192 dots: 8 bands of ESC * 33 nL nH, 3 bytes a column, then LF.
        val band = 5 + 3 * 384 + 1
        assertEquals(8 * band, bytes.size)
        assertArrayEquals(byteArrayOf(0x1b, 0x2a, 33, 0x80.toByte(), 0x01), bytes.copyOfRange(0, 5))
        assertEquals(0x0a.toByte(), bytes[band - 1])
        // Gray 100 is all black when thresholded; Floyd-Steinberg leaves about 1 - 100/255 of it.
        val dots = (0 until 8).flatMap { b -> (5 until band - 1).map { bytes[b * band + it] } }
        val black = dots.sumOf { Integer.bitCount(it.toInt() and 0xff) } / (dots.size * 8.0)
        // 1 - 100/255 is about 0.608, and the range leaves room for the spread of the dithering.
        assertTrue("black share $black", black in 0.56..0.66)
    }

    private companion object {
        const val ADDRESS = "66:22:4A:11:90:3C"
        const val GRAY_2X1_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAAAAADRSSBWAAAAC0lEQVR4nGNISQEAAS8AyR8TfgkAAAAASUVORK5CYII="
    }
}
