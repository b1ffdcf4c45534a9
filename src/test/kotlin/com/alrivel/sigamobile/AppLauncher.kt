package com.alrivel.sigamobile

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: `mvn -q test -Dtest=AppLauncher -Dcalls=example/calls.txt`. Robolectric is the
 * device; this starts MainActivity and does, line by line, what JS and the device would:
 *
 *   Module.method [JSON arguments]   a call from JS to a registered module
 *   @paired NAME ADDRESS             Bluetooth on, with that device bonded
 *   @fix LAT LNG ACCURACY SPEED      a GPS fix reported by the device
 *   @boot                            BOOT_COMPLETED sent to the manifest's receivers
 *   @wait MS                         the clock moves on and background sends get to finish
 *   # ...                            a comment
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val host = AppHost()
        println("MainActivity started; modules: ${host.modules.keys.joinToString()}")
        var printed = 0
        var permissionRequest: Any? = null
        File(System.getProperty("calls") ?: "example/calls.txt").readLines().forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            try {
                step(host, line)
            } catch (e: Exception) {
                println("line ${index + 1}: error: ${e.message ?: e.javaClass.simpleName}")
            }
            host.runServices()
            host.events.forEach { println("  $it") }
            host.events.clear()
            val bytes = PrinterShadow.received()
            if (bytes.size < printed) printed = 0
            if (bytes.size > printed) {
                val head = bytes.drop(printed).take(16).joinToString(" ") { "%02x".format(it) }
                println("  printer received ${bytes.size - printed} bytes: $head${if (bytes.size - printed > 16) " ..." else ""}")
                printed = bytes.size
            }
            val request = shadowOf(host.activity).lastRequestedPermission
            if (request != null && request !== permissionRequest) {
                permissionRequest = request
                println("  permission requested: ${request.requestedPermissions.joinToString()} (code ${request.requestCode})")
            }
        }
    }

    private fun step(host: AppHost, line: String) {
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "@paired" -> host.pair(words[1], words[2])
            "@fix" -> host.fix(words[1].toDouble(), words[2].toDouble(), words[3].toFloat(), words[4].toFloat())
            "@boot" -> host.boot()
            "@wait" -> host.advance(words[1].toLong())
            else -> {
                val name = words[0]
                val dot = name.indexOf('.')
                require(dot > 0) { "can't read \"$line\"" }
                val args = line.substring(name.length).trim().ifEmpty { "[]" }.let { fromJson(JSONArray(it)) }
                val answer = try {
                    when (val value = host.call(name.substring(0, dot), name.substring(dot + 1), *args.toTypedArray())) {
                        Unit -> "done"
                        else -> "resolve ${toJson(value)}"
                    }
                } catch (e: AppHost.Rejected) {
                    "reject ${e.code} ${e.message}"
                }
                println("$name -> $answer")
            }
        }
    }

    private fun fromJson(array: JSONArray): List<Any?> = (0 until array.length()).map {
        when (val v = array.get(it)) {
            JSONObject.NULL -> null
            is JSONArray -> fromJson(v)
            else -> v
        }
    }

    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is WritableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
        is WritableArray -> JSONArray(value.toArrayList()).toString()
        else -> value.toString()
    }
}
