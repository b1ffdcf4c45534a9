/*
 * Exposes a React Native module that keeps session, schedule, config, a location outbox and a
 * location history in the SQLite database handed out by SigaLocationDb, answering each JavaScript
 * call through a Promise. Every bridge method calls initIfNeeded first, works through db(), and
 * rejects with code DB_ERROR on any exception. Location fixes enter the outbox through
 * addOutboxRow, capped at 1000 rows. flushOutbox walks those rows oldest first and posts each
 * payload with httpPost; only on "synced" does it delete the row and copy its coordinates into
 * history, which is trimmed to the 100 newest rows after every insert. The outbox and HTTP helpers
 * live in the companion object so they can run without a module instance.
 */
package com.alrivel.sigamobile

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SigaLocationStorageModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module by this exact name, so renaming it breaks every JS caller.
     */
    override fun getName(): String = "SigaLocationStorage"

    /**
     * Called at the top of every bridge method before db(), so any method can be the first one
     * JavaScript invokes; the companion helpers never call it themselves.
     */
    private fun initIfNeeded() {
        SigaLocationDb.init(reactApplicationContext)
    }

    // ══════════════════════════════════════════════════════════════════════════
    // SESIÓN
    // ══════════════════════════════════════════════════════════════════════════

    @ReactMethod
    fun getSession(promise: Promise) {
        try {
            initIfNeeded()
            // Only the first row is read, since setSession keeps one row; an empty table resolves
            // null to JavaScript.
            val cursor = db().rawQuery("SELECT data FROM session", null)
            val result = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setSession(data: String, promise: Promise) {
        try {
            initIfNeeded()
            val cv = ContentValues().apply {
                put("data", data)
                put("updated_at", System.currentTimeMillis())
            }
            // The table is cleared before the insert because the row carries no key that could
            // conflict, and this is what keeps session to a single row.
            db().execSQL("DELETE FROM session")
            db().insert("session", null, cv)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteSession(promise: Promise) {
        try {
            initIfNeeded()
            db().delete("session", null, null)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HORARIO
    // ══════════════════════════════════════════════════════════════════════════

    @ReactMethod
    fun getSchedule(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT data FROM schedule WHERE id = 1", null)
            val result = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setSchedule(data: String, promise: Promise) {
        try {
            initIfNeeded()
            val cv = ContentValues().apply {
                put("id", 1)
                put("data", data)
                put("updated_at", System.currentTimeMillis())
            }
            // Schedule lives in the fixed row id 1, and CONFLICT_REPLACE overwrites that row
            // instead of adding another, so this call inserts or updates.
            db().insertWithOnConflict("schedule", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteSchedule(promise: Promise) {
        try {
            initIfNeeded()
            db().delete("schedule", "id = 1", null)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // OUTBOX
    // ══════════════════════════════════════════════════════════════════════════

    @ReactMethod
    fun addToOutbox(
        payload: String,
        type: String,
        lat: Double,
        lng: Double,
        battery: Int,
        deviceName: String,
        promise: Promise,
    ) {
        try {
            initIfNeeded()
            // Failures from the limit check or the insert propagate out of addOutboxRow and end up
            // as a DB_ERROR rejection.
            addOutboxRow(payload, type, lat, lng, battery, deviceName)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getOutboxCount(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT COUNT(*) FROM location_outbox", null)
            // Resolved as an object with a total field, whereas getLocationHistoryCount resolves a
            // bare number.
            val total = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            val map: WritableMap = Arguments.createMap()
            map.putInt("total", total)
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun flushOutbox(url: String, promise: Promise) {
        try {
            initIfNeeded()
            val map = Arguments.createMap()
            // Rows are read in ascending id order, so payloads go out in the order they were
            // queued.
            val cursor = db().query(
                "location_outbox",
                arrayOf("id", "payload", "latitude", "longitude", "battery", "device_name"),
                null, null, null, null, "id ASC"
            )
            var synced = 0

            while (cursor.moveToNext()) {
                val id = cursor.getInt(0)
                val payload = cursor.getString(1)!!
                // Each row is posted synchronously on this thread, one request at a time, and each
                // request can wait up to 15 s to connect and 15 s to read.
                val result = httpPost(url, payload)

                // Only a "synced" result changes anything; "temporary_fail" leaves the row in
                // place for a later flush and the loop moves on to the next row.
                when (result) {
                    "synced" -> {
                        db().delete("location_outbox", "id = ?", arrayOf(id.toString()))
                        synced++
                        // Capturar datos de la fila antes de cerrar el cursor
                        addHistoryFromCursor(cursor, "synced_from_outbox")
                    }
                }
            }

            cursor.close()
            map.putInt("synced", synced)
            promise.resolve(map)
        } catch (e: Exception) {
            // httpPost turns its own errors into "temporary_fail", so this catch covers database
            // failures; rows deleted before the failure stay deleted.
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    companion object {
        /**
         * Shared by the instance methods and the companion helpers; it does not call
         * SigaLocationDb.init itself.
         */
        private fun db(): SQLiteDatabase = SigaLocationDb.get()

        /** The row that addToOutbox adds; SigaLocationService keeps the fixes it could not send here too. */
        internal fun addOutboxRow(payload: String, type: String, lat: Double, lng: Double, battery: Int, deviceName: String) {
            // The trim runs before the insert. Example: at 999 rows nothing is deleted and the
            // insert makes 1000; the next call sees 1000, deletes the lowest id, inserts, and the
            // table stays at 1000.
            enforceOutboxLimit()
            val cv = ContentValues().apply {
                put("payload", payload)
                put("type", type)
                put("latitude", lat)
                put("longitude", lng)
                put("battery", battery)
                put("device_name", deviceName)
                put("created_at", System.currentTimeMillis())
            }
            db().insert("location_outbox", null, cv)
        }

        private fun enforceOutboxLimit() {
            val cursor = db().rawQuery("SELECT COUNT(*) FROM location_outbox", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            // Each call removes only one row, so the table holds at 1000 as long as rows arrive
            // only through addOutboxRow.
            if (count >= 1000) {
                db().execSQL(
                    "DELETE FROM location_outbox WHERE id IN (SELECT id FROM location_outbox ORDER BY id ASC LIMIT 1)"
                )
            }
        }

        /**
         * HTTP POST con lectura del body JSON de respuesta del backend.
         *
         *   2xx + {"status":"success"}      → "synced"
         *   2xx con otro status o sin JSON  → "temporary_fail" (reintentar)
         *   cualquier otro código           → "temporary_fail" (reintentar)
         *   error de red / timeout          → "temporary_fail"
         */
        internal fun httpPost(urlString: String, payloadJson: String): String {
            var conn: HttpURLConnection? = null
            return try {
                // The key is read from config on every request, so a new apiKey stored with
                // setConfig applies to the next post.
                val apiKey = readApiKey()
                val url = URL(urlString)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                // A missing or unreadable key comes back as an empty string, and the request then
                // goes out with no X-API-KEY header.
                if (apiKey.isNotEmpty()) conn.setRequestProperty("X-API-KEY", apiKey)
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.doOutput = true

                // The use block closes the writer and the request stream. Reading responseCode
                // afterwards waits for the server's status line.
                OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payloadJson); it.flush() }

                val statusCode = conn.responseCode

                // Siempre leer el body de respuesta para ver el mensaje del backend
                val responseBody = try {
                    // On error codes HttpURLConnection throws from inputStream, so non-2xx bodies
                    // come from errorStream, which may be null; any read failure leaves the body
                    // empty.
                    val stream = if (statusCode in 200..299) {
                        conn.inputStream
                    } else {
                        conn.errorStream
                    }
                    stream?.let { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
                } catch (e: Exception) { "" }

                when {
                    statusCode in 200..299 -> {
                        // Body vacío o no JSON → status vacío
                        val status = try {
                            // Example: 200 with {"status":"success"} gives "synced". 200 with
                            // {"status":"ok"} gives "temporary_fail", and so does an empty body,
                            // because JSONObject throws and the status becomes empty.
                            JSONObject(responseBody).optString("status", "")
                        } catch (e: Exception) { "" }
                        if (status == "success") {
                            Log.d("SigaLocationStorage", "Backend: status=success — ubicación aceptada")
                            "synced"
                        } else {
                            Log.w("SigaLocationStorage", "Backend: status=$status — outbox record will retry")
                            "temporary_fail"
                        }
                    }
                    // Cualquier otro código → retry (mantener el registro)
                    else -> {
                        // Every non-2xx code, 4xx included, is treated as retryable. Such rows
                        // stay in the outbox until they are flushed, cleared or trimmed by the
                        // 1000-row limit.
                        Log.w("SigaLocationStorage", "HTTP $statusCode — outbox record will retry | body=$responseBody")
                        "temporary_fail"
                    }
                }
            } catch (e: Exception) {
                // Covers malformed URLs, connection failures and timeouts; nothing is thrown to
                // the caller.
                Log.e("SigaLocationStorage", "HTTP error: ${e.message}")
                "temporary_fail"
            } finally {
                // Runs on every outcome; conn is still null only when the failure came before
                // openConnection.
                conn?.disconnect()
            }
        }

        /**
         * Lee la API key directamente desde la SQLite de SIGA.
         *
         * Strategy:
         *   1. Leer directamente desde config local de SigaLocationDb.
         *   2. Retornar string vacío si no hay apiKey (no enviar header).
         */
        private fun readApiKey(): String {
            return try {
                // Reads the same config table that setConfig writes, without going through
                // initIfNeeded.
                val c = db().rawQuery("SELECT value FROM config WHERE key = 'apiKey'", null)
                // A stored SQL NULL also becomes an empty string, so the header is skipped in that
                // case too.
                val v = if (c.moveToFirst()) c.getString(0) ?: "" else ""
                c.close()
                v
            } catch (e: Exception) { "" }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HISTORIAL
    // ══════════════════════════════════════════════════════════════════════════

    @ReactMethod
    fun getLocationHistory(limit: Int, offset: Int, promise: Promise) {
        try {
            initIfNeeded()
            // Newest first by created_at. Example: limit 20, offset 40 returns the 41st to 60th
            // newest rows. History is trimmed to 100 rows, so offsets of 100 or more return an
            // empty array.
            val cursor = db().rawQuery(
                "SELECT id, latitude, longitude, battery, device_name, resultado_api, created_at " +
                "FROM location_history ORDER BY created_at DESC LIMIT ? OFFSET ?",
                arrayOf(limit.toString(), offset.toString())
            )
            val items = Arguments.createArray()
            while (cursor.moveToNext()) {
                val map = Arguments.createMap()
                map.putInt("id", cursor.getInt(0))
                map.putDouble("latitude", cursor.getDouble(1))
                map.putDouble("longitude", cursor.getDouble(2))
                map.putInt("battery", cursor.getInt(3))
                map.putString("device_name", cursor.getString(4) ?: "")
                // Passed through as stored, so JavaScript may receive null here.
                map.putString("resultado_api", cursor.getString(5))
                // The bridge map has no long setter; millisecond epoch values fit exactly in a
                // double.
                map.putDouble("created_at", cursor.getLong(6).toDouble())
                items.pushMap(map)
            }
            cursor.close()
            promise.resolve(items)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getLocationHistoryCount(promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT COUNT(*) FROM location_history", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            promise.resolve(count)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun addToHistory(
        latitude: Double,
        longitude: Double,
        battery: Int,
        deviceName: String,
        resultadoApi: String,
        promise: Promise,
    ) {
        try {
            initIfNeeded()
            val cv = ContentValues().apply {
                put("latitude", latitude)
                put("longitude", longitude)
                put("battery", battery)
                put("device_name", deviceName)
                put("resultado_api", resultadoApi)
                put("created_at", System.currentTimeMillis())
            }
            val database = db()
            database.insert("location_history", null, cv)
            // Trimming right after the insert keeps the 100 newest rows by created_at. Example:
            // with 100 rows, the insert makes 101 and the oldest one is deleted.
            database.execSQL(
                "DELETE FROM location_history WHERE id NOT IN " +
                "(SELECT id FROM location_history ORDER BY created_at DESC LIMIT 100)"
            )
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // CONFIG KV
    // ══════════════════════════════════════════════════════════════════════════

    @ReactMethod
    fun getConfig(key: String, promise: Promise) {
        try {
            initIfNeeded()
            val cursor = db().rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
            val result = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setConfig(key: String, value: String, promise: Promise) {
        try {
            initIfNeeded()
            val cv = ContentValues().apply {
                put("key", key)
                put("value", value)
            }
            // When the new row clashes on a unique column, CONFLICT_REPLACE replaces the old row
            // instead of failing; this is also how the apiKey read by httpPost gets stored.
            db().insertWithOnConflict("config", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteConfig(key: String, promise: Promise) {
        try {
            initIfNeeded()
            db().delete("config", "key = ?", arrayOf(key))
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // LIMPIEZA
    // ══════════════════════════════════════════════════════════════════════════

    @ReactMethod
    fun clearAll(promise: Promise) {
        try {
            initIfNeeded()
            // Empties every table this module uses, config included, so later posts go out without
            // an API key header until one is set again.
            db().apply {
                delete("session", null, null)
                delete("schedule", null, null)
                delete("location_outbox", null, null)
                delete("location_history", null, null)
                delete("config", null, null)
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun clearLocations(promise: Promise) {
        try {
            initIfNeeded()
            // Only the location tables are emptied; session, schedule and config survive.
            db().apply {
                delete("location_outbox", null, null)
                delete("location_history", null, null)
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DB_ERROR", e.message, e)
        }
    }

    // ── Helper interno: guardar una fila del outbox como historial ────────────
    private fun addHistoryFromCursor(cursor: Cursor, resultadoApi: String) {
        // Column indexes follow the projection in flushOutbox (id, payload, latitude, longitude,
        // battery, device_name), so reordering that projection shifts these reads. The trim below
        // is the same 100-row trim as in addToHistory.
        try {
            val lat = cursor.getDouble(2)  // latitude
            val lng = cursor.getDouble(3)  // longitude
            val bat = cursor.getInt(4)     // battery
            val dev = cursor.getString(5) ?: ""  // device_name
            val cv = ContentValues().apply {
                put("latitude", lat)
                put("longitude", lng)
                put("battery", bat)
                put("device_name", dev)
                put("resultado_api", resultadoApi)
                put("created_at", System.currentTimeMillis())
            }
            val database = db()
            database.insert("location_history", null, cv)
            database.execSQL(
                "DELETE FROM location_history WHERE id NOT IN " +
                "(SELECT id FROM location_history ORDER BY created_at DESC LIMIT 100)"
            )
        } catch (e: Exception) { /* noop */ }
    }
}
