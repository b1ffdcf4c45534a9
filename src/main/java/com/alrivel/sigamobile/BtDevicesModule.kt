/*
 * Exposes Bluetooth to JavaScript as the "BtDevices" module. It lists paired devices, reports
 * whether the adapter is on, opens one RFCOMM socket to a printer, and writes plain text, raw
 * bytes or a dithered logo bitmap through that socket. The btSocket field is the shared state.
 * connectPrinter sets it only after a verified connect, and disconnectPrinter or a failed connect
 * clears it. Each print method rejects with "Impresora no conectada" unless that socket is
 * connected, so connectPrinter must resolve first. Every method settles its promise exactly once,
 * rejecting with code "BT_ERROR".
 */
package com.alrivel.sigamobile

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID

/**
 * Módulo nativo para escaneo de dispositivos Bluetooth vinculados
 * y conexión directa RFCOMM para impresión (comandos ESC/POS).
 *
 * Conexión: UUID SPP 00001101 + fallback reflection channel 1.
 */
class BtDevicesModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The single printer connection. Print methods copy it into a local before use.
     */
    private var btSocket: BluetoothSocket? = null

    override fun getName(): String = "BtDevices"

    @ReactMethod
    fun getBondedDevices(promise: Promise) {
        try {
            // On a device without Bluetooth this resolves an empty array instead of rejecting.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                promise.resolve(Arguments.createArray())
                return
            }
            val arr = Arguments.createArray()
            // Only already-paired devices are listed, because no discovery is started. A null
            // device name becomes an empty string.
            for (device in adapter.bondedDevices) {
                val map = Arguments.createMap()
                map.putString("name", device.name ?: "")
                map.putString("address", device.address)
                arr.pushMap(map)
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("BT_ERROR", e.message ?: "Unknown error")
        }
    }

    @ReactMethod
    fun isEnabled(promise: Promise) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // Resolves false, not an error, when there is no adapter at all.
            promise.resolve(adapter != null && adapter.isEnabled)
        } catch (e: Exception) {
            promise.reject("BT_ERROR", e.message ?: "Unknown error")
        }
    }

    /**
     * Conecta con la impresora por su dirección BT en un hilo aparte.
     * Intenta createInsecureRfcommSocketToServiceRecord primero, con fallback a reflection channel 1.
     */
    @ReactMethod
    fun connectPrinter(address: String, promise: Promise) {
        // connect() blocks, so the whole attempt runs on a new thread and the promise is settled
        // from there.
        Thread {
            try {
                // Closing the old socket first means a failed attempt leaves btSocket null rather
                // than pointing at a previous printer.
                disconnectSocket()

                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null || !adapter.isEnabled) {
                    promise.reject("BT_ERROR", "Bluetooth no disponible o apagado")
                    return@Thread
                }

                // Discovery in progress slows down RFCOMM connects. The 200 ms sleep gives the
                // adapter time to stop.
                adapter.cancelDiscovery()
                Thread.sleep(200)

                val device = adapter.getRemoteDevice(address)
                val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

                var socket: BluetoothSocket? = null

                // Método 1: UUID SPP (insecure)
                try {
                    // Insecure variant, so the link does not need an authenticated key.
                    socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
                    socket.connect()
                } catch (e1: Exception) {
                    // Limpiar socket fallido antes de intentar siguiente método
                    try { socket?.close() } catch (_: Exception) {}

                    // Método 2: Reflection channel 1
                    try {
                        // createRfcommSocket(int) is looked up at runtime. Any lookup, invoke or
                        // connect failure lands in the catch below.
                        val createSocket = device.javaClass.getMethod(
                            "createRfcommSocket", Int::class.javaPrimitiveType
                        )
                        socket = createSocket.invoke(device, 1) as BluetoothSocket
                        socket.connect()
                    } catch (e2: Exception) {
                        try { socket?.close() } catch (_: Exception) {}
                        // Carries both failure messages, for example "<first error> | fallback:
                        // <second error>", to the outer catch, which rejects with it.
                        throw Exception("${e1.message} | fallback: ${e2.message}")
                    }
                }

                // Extra guard: the socket is stored only when it reports connected.
                if (socket == null || !socket.isConnected) {
                    try { socket?.close() } catch (_: Exception) {}
                    throw Exception("No se pudo establecer la conexión")
                }

                btSocket = socket
                promise.resolve(true)
            } catch (e: Exception) {
                // Any failure leaves the module disconnected.
                disconnectSocket()
                promise.reject("BT_ERROR", e.message ?: "Error de conexión")
            }
        }.start()
    }

    @ReactMethod
    fun disconnectPrinter(promise: Promise) {
        try {
            // disconnectSocket swallows close errors, so this resolves true in practice.
            disconnectSocket()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("BT_ERROR", e.message ?: "Error al desconectar")
        }
    }

    /**
     * Imprime texto plano (incluyendo códigos ESC/POS como bytes especiales).
     * ISO-8859-1: mapea 1:1 con char codes 0-255 → perfecto para datos binarios ESC/POS.
     */
    @ReactMethod
    fun printText(text: String, promise: Promise) {
        try {
            val socket = btSocket
            if (socket == null || !socket.isConnected) {
                Log.e("BtDevices", "printText: socket no conectado")
                promise.reject("BT_ERROR", "Impresora no conectada")
                return
            }
            val bytes = text.toByteArray(Charset.forName("ISO-8859-1"))
            Log.d("BtDevices", "printText: enviando ${bytes.size} bytes a ${socket.remoteDevice.address}")
            // Sent in one write, without the chunking used by printBytes.
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
            Log.d("BtDevices", "printText: ${bytes.size} bytes enviados OK")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("BtDevices", "printText error: ${e.message}")
            promise.reject("BT_ERROR", e.message ?: "Error de impresión")
        }
    }

    /**
     * Envía un array de bytes crudos al puerto de la impresora.
     * Se divide en chunks de 200 bytes con pausa de 50ms entre cada uno.
     */
    @ReactMethod
    fun printBytes(data: ReadableArray, promise: Promise) {
        try {
            val socket = btSocket
            if (socket == null || !socket.isConnected) {
                Log.e("BtDevices", "printBytes: socket no conectado")
                promise.reject("BT_ERROR", "Impresora no conectada")
                return
            }
            val bytes = ByteArray(data.size())
            for (i in bytes.indices) {
                // Only the low 8 bits of each number are kept: 255 becomes 0xFF and 256 becomes 0.
                bytes[i] = data.getInt(i).toByte()
            }
            Log.d("BtDevices", "printBytes: enviando ${bytes.size} bytes a ${socket.remoteDevice.address}")
            val chunkSize = 200
            var offset = 0
            // For example, 450 bytes go out as 200, 200 and 50, each flushed and followed by a 50
            // ms pause. An empty array sends nothing and still resolves true.
            while (offset < bytes.size) {
                val end = minOf(offset + chunkSize, bytes.size)
                socket.outputStream.write(bytes, offset, end - offset)
                socket.outputStream.flush()
                Thread.sleep(50)
                offset = end
            }
            Log.d("BtDevices", "printBytes: ${bytes.size} bytes enviados OK")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("BtDevices", "printBytes error: ${e.message}")
            promise.reject("BT_ERROR", e.message ?: "Error de impresión")
        }
    }

    /**
     * Envía una imagen base64 convertida a ESC/POS ESC * (bit image de 24 puntos),
     * escalada a 384px de ancho y como máximo 200px de alto.
     */
    @ReactMethod
    fun printBase64Bitmap(base64: String, promise: Promise) {
        try {
            val socket = btSocket
            if (socket == null || !socket.isConnected) {
                promise.reject("BT_ERROR", "Impresora no conectada")
                return
            }

            // Malformed base64 throws here and is rejected by the catch below.
            val imageBytes = Base64.decode(base64, Base64.DEFAULT)
            // A null result means the bytes are not a decodable image. The return inside run
            // leaves the whole method.
            val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                ?: run {
                    promise.reject("BT_ERROR", "No se pudo decodificar la imagen")
                    return
                }

            val printerWidth = 384
            val scale = printerWidth.toFloat() / original.width
            // Width is forced to 384 and height is scaled to match, then capped. For example,
            // 800×600 gives scale 0.48 and height 288, which is capped to 200 and squashes the
            // image. 1000×300 gives height 115.
            val newHeight = (original.height * scale).toInt().coerceAtMost(200)
            val bitmap = Bitmap.createScaledBitmap(original, printerWidth, newHeight, true)

            // Extraer píxeles en escala de grises float para dithering Floyd-Steinberg
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            bitmap.recycle()

            // Luminance in 0–255 from the standard RGB weights.
            val gray = FloatArray(w * h) { idx ->
                val px = pixels[idx]
                (Color.red(px) * 0.299f + Color.green(px) * 0.587f + Color.blue(px) * 0.114f)
                    .coerceIn(0f, 255f)
            }

            // Floyd-Steinberg: distribuye el error de cuantización a píxeles vecinos
            // → simula niveles de gris con solo blanco/negro
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val idx = y * w + x
                    val old = gray[idx]
                    // Above 128 becomes white, otherwise black. For example, old = 100 gives err =
                    // 100, so the right neighbour gains 43.75 and the one below gains 31.25.
                    // Neighbours can leave 0–255 until they are quantized in turn.
                    val quantized = if (old > 128f) 255f else 0f
                    val err = old - quantized
                    gray[idx] = quantized
                    if (x + 1 < w)             gray[idx + 1]     += err * 7f / 16f
                    if (y + 1 < h) {
                        if (x - 1 >= 0)        gray[idx + w - 1] += err * 3f / 16f
                        gray[idx + w]          += err * 5f / 16f
                        if (x + 1 < w)         gray[idx + w + 1] += err * 1f / 16f
                    }
                }
            }

            val out = ByteArrayOutputStream()
            val bandH = 24
            // Ceiling division. For example, h = 200 gives 9 bands, where the last holds only 8
            // rows.
            val totalBands = (h + bandH - 1) / bandH
            // ESC 3 24: each line feed advances exactly one 24-dot band, so bands meet without gaps.
            out.write(0x1B); out.write(0x33); out.write(bandH)

            for (band in 0 until totalBands) {
                val startY = band * bandH
                // The last band may be shorter. Its missing rows keep zero bits and print blank.
                val bh = minOf(bandH, h - startY)

                // ESC * m=33: 24-dot double-density (alta densidad), nL, nH
                out.write(0x1B); out.write(0x2A); out.write(33)
                // Width as little-endian nL, nH. For example, 384 is sent as 128, 1.
                out.write(w % 256); out.write(w / 256)

                // Each column sends three bytes covering 24 vertical dots, with the band's top dot
                // as the high bit of d0. A set bit is a black dot.
                for (x in 0 until w) {
                    var d0 = 0; var d1 = 0; var d2 = 0
                    for (y in 0 until bh) {
                        // After dithering every value is 0 or 255, so this test just picks the
                        // black pixels.
                        if (gray[(startY + y) * w + x] < 128f) {
                            when {
                                y in 0..7   -> d0 = d0 or (1 shl (7 - y))
                                y in 8..15  -> d1 = d1 or (1 shl (7 - (y - 8)))
                                y in 16..23 -> d2 = d2 or (1 shl (7 - (y - 16)))
                            }
                        }
                    }
                    out.write(d0); out.write(d1); out.write(d2)
                }

                out.write(0x0A) // line feed tras cada banda
            }
            // ESC 2 brings back the default line spacing for the text after the logo.
            out.write(0x1B); out.write(0x32)

            // Size is 3 + bands × (6 + 3w) + 2. For a 384×200 logo that is 3 + 9 × 1158 + 2 =
            // 10427 bytes.
            val logoData = out.toByteArray()
            Log.d("BtDevices", "printLogo: enviando ${logoData.size} bytes (${w}x${h}px)")

            // Enviar en chunks de 200 bytes con pausa
            val chunkSize = 200
            var offset = 0
            // Same chunking as printBytes. 10427 bytes go out as 53 chunks, which adds about 2.65
            // s of pauses.
            while (offset < logoData.size) {
                val end = minOf(offset + chunkSize, logoData.size)
                socket.outputStream.write(logoData, offset, end - offset)
                socket.outputStream.flush()
                Thread.sleep(50)
                offset = end
            }
            Log.d("BtDevices", "printLogo: bytes enviados OK")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e("BtDevices", "printLogo error: ${e.message}")
            promise.reject("BT_ERROR", e.message ?: "Error al imprimir logo")
        }
    }

    /**
     * Close errors are ignored, and the field is always cleared.
     */
    private fun disconnectSocket() {
        try { btSocket?.close() } catch (_: Exception) {}
        btSocket = null
    }
}
