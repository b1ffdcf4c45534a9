/*
 * Runs a foreground Android service that, while a stored "active" flag is "1", receives
 * high-accuracy fused location fixes and POSTs each one as JSON to a configured endpoint. Callers
 * use the companion's start and stop. These persist the endpoint, key, interval, order and user
 * fields as key/value rows through SigaDeliveryDb before starting or stopping the service.
 * onStartCommand reads those rows back, so a system restart of the sticky service needs no intent
 * extras. Fixes arrive on the main looper and go to a single-thread executor, which applies a send
 * cooldown, derives a smoothed heading and a km/h speed, and posts once without retry. The wake
 * lock, location callback and executor are released in onDestroy.
 */
package com.alrivel.sigamobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONObject

/**
 * SigaDeliveryService — tracking en segundo plano SOLO para delivery.
 *
 * Envía cada fix al endpoint configurado.
 *
 * Payload:
 *   { empid, agente_sql, usr_id, ordenid, lat, lng, precision,
 *     heading (si hay movimiento), velocidad (si hay, km/h) }
 *
 * NO usa outbox offline ni reconexión: si un POST falla se descarta.
 */
class SigaDeliveryService : Service() {

    companion object {
        private const val TAG = "SigaDelivery"

        private const val CHANNEL_ID = "siga_delivery_channel"
        private const val NOTIFICATION_ID = 9997

        /** Movimiento mínimo para recalcular el rumbo; por debajo el rumbo queda congelado. */
        private const val MOVE_THRESHOLD_M = 3.0

        /**
         * Cooldown: no dos envíos con menos de 2.5 s aunque el GPS dispare
         * antes.
         */
        private const val SEND_COOLDOWN_MS = 2500L
        /**
         * Used when no intervalMs row exists or its stored value does not parse as a Long.
         */
        private const val DEFAULT_INTERVAL_MS = 3000L

        fun start(ctx: Context,
                  endpointUrl: String,
                  apiKey: String,
                  intervalMs: Long,
                  ordenid: String,
                  empid: String,
                  agenteSql: String,
                  usrId: String) {
            Log.d(TAG, "start() called — url=$endpointUrl interval=${intervalMs}ms orden=$ordenid")
            try {
                // The database is initialised before any writeConfig call, since writeConfig goes
                // through SigaDeliveryDb.get().
                SigaDeliveryDb.init(ctx)
                writeConfig(ctx, "endpointUrl", endpointUrl)
                writeConfig(ctx, "apiKey", apiKey)
                writeConfig(ctx, "intervalMs", intervalMs.toString())
                writeConfig(ctx, "ordenid", ordenid)
                writeConfig(ctx, "empid", empid)
                writeConfig(ctx, "agenteSql", agenteSql)
                writeConfig(ctx, "usrId", usrId)
                // All rows, including active, are written before the start call, because the
                // service reads them back in onStartCommand and stops unless active is exactly
                // "1".
                writeConfig(ctx, "active", "1")

                val intent = Intent(ctx, SigaDeliveryService::class.java)
                // From Android 8 a start from the background must use startForegroundService, and
                // onStartCommand then promotes the service with startForegroundCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
            } catch (e: Exception) {
                // Any failure here, including a rejected service start, is only logged; the caller
                // gets no signal.
                Log.e(TAG, "start() FAILED: ${e.message}", e)
            }
        }

        fun stop(ctx: Context) {
            try {
                SigaDeliveryDb.init(ctx)
                // active is set to "0" before stopping, so if the system later recreates the
                // sticky service, onStartCommand sees the flag and stops itself.
                writeConfig(ctx, "active", "0")
                ctx.stopService(Intent(ctx, SigaDeliveryService::class.java))
                Log.d(TAG, "stop() — servicio detenido")
            } catch (e: Exception) {
                Log.e(TAG, "stop() FAILED: ${e.message}", e)
            }
        }

        /**
         * Reports the persisted flag, not whether the service is actually running; any exception
         * yields false.
         */
        fun isActive(ctx: Context): Boolean {
            return try {
                SigaDeliveryDb.init(ctx)
                readConfig(ctx, "active") == "1"
            } catch (e: Exception) { false }
        }

        // ── DB helpers (config) ───────────────────────────────────────────────

        private fun writeConfig(ctx: Context, key: String, value: String) {
            try {
                val db = SigaDeliveryDb.get()
                val cv = ContentValues().apply {
                    put("key", key)
                    put("value", value)
                }
                // With CONFLICT_REPLACE, an insert that conflicts with an existing row on a unique
                // constraint replaces that row. Errors are logged and swallowed, so start() goes
                // on writing the remaining keys.
                db.insertWithOnConflict("config", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (e: Exception) { Log.e(TAG, "writeConfig error", e) }
        }

        /**
         * Returns the first row's value, or null when the key has no row or the query throws.
         */
        private fun readConfig(ctx: Context, key: String): String? {
            return try {
                val db  = SigaDeliveryDb.get()
                val cur: Cursor = db.rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
                var v: String? = null
                if (cur.moveToFirst()) v = cur.getString(0)
                cur.close()
                v
            } catch (e: Exception) { null }
        }
    }

    // ── Service state ─────────────────────────────────────────────────────────

    private var fusedClient: FusedLocationProviderClient? = null

    /**
     * Heading origin and last heading, written and read only inside processAndSend, which runs on
     * sendExecutor's single thread.
     */
    private var lastHeading: Double? = null
    private var lastLat: Double? = null
    private var lastLng: Double? = null
    /**
     * 0 means nothing has been sent yet, so the first fix always passes the cooldown check.
     */
    private var lastSentAt: Long = 0L

    private var endpointUrl = ""
    private var apiKey = ""
    private var intervalMs = DEFAULT_INTERVAL_MS
    private var ordenid = ""
    private var empid = ""
    private var agenteSql = ""
    private var usrId = ""

    /**
     * One worker thread, so sends run one at a time in arrival order. A slow POST, bounded by two
     * 15 s timeouts, delays the fixes queued behind it.
     */
    private val sendExecutor = Executors.newSingleThreadExecutor()

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        try {
            SigaDeliveryDb.init(this)
            createNotificationChannel()
        } catch (e: Exception) {
            Log.e(TAG, "onCreate FAILED: ${e.message}", e)
        }
    }

    /**
     * Called on every start request, including a sticky restart with a null intent. Config is
     * always reloaded from the database so the location request below uses the stored interval.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            SigaDeliveryDb.init(this)
            loadConfig()
            // Any value other than "1", including a missing row, stops the service and tells the
            // system not to recreate it.
            if (readCfg("active") != "1") {
                Log.i(TAG, "Servicio inactivo — deteniendo")
                stopSelf()
                return START_NOT_STICKY
            }
            startForegroundCompat()
            acquireWakeLock()
            // Empties delivery_outbox on each start; nothing in this class writes to that table.
            clearOutbox()
            startLocationUpdates()
            // START_STICKY lets the system recreate the service after it is killed, and the
            // recreated service goes through this method again.
            START_STICKY
        } catch (e: Exception) {
            Log.e(TAG, "onStartCommand CRASHED: ${e.message}", e)
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun loadConfig() {
        endpointUrl = readCfg("endpointUrl") ?: ""
        apiKey      = readCfg("apiKey") ?: ""
        // For example, "5000" gives 5000, while a missing row, "" or "abc" give 3000.
        intervalMs  = readCfg("intervalMs")?.toLongOrNull() ?: DEFAULT_INTERVAL_MS
        ordenid     = readCfg("ordenid") ?: ""
        empid       = readCfg("empid") ?: ""
        agenteSql   = readCfg("agenteSql") ?: ""
        usrId       = readCfg("usrId") ?: ""
        Log.i(TAG, "Config: url=$endpointUrl interval=$intervalMs orden=$ordenid")
    }

    private fun readCfg(key: String): String? {
        return try {
            val db  = SigaDeliveryDb.get()
            val cur = db.rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
            val r   = if (cur.moveToFirst()) cur.getString(0) else null
            cur.close(); r
        } catch (e: Exception) { null }
    }

    // ── Location (Fused) ──────────────────────────────────────────────────────

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location of a result is handled; a result without one is ignored.
            val loc = result.lastLocation ?: return
            handleLocation(loc)
        }
    }

    private fun startLocationUpdates() {
        try {
            fusedClient = LocationServices.getFusedLocationProviderClient(this)
            try {
                // Removing the callback first keeps the request below, built from the reloaded
                // interval, as the only registration for it; errors from the removal are ignored.
                fusedClient?.removeLocationUpdates(locationCallback)
            } catch (e: Exception) { }

            // The minimum update interval equals the interval, batching delay is zero and there is
            // no distance filter, so fixes arrive about every intervalMs even when stationary.
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                intervalMs
            )
                .setMinUpdateIntervalMillis(intervalMs)
                .setMaxUpdateDelayMillis(0)
                .setMinUpdateDistanceMeters(0f)
                .build()

            // Callbacks run on the main looper; handleLocation moves the processing off it.
            fusedClient?.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            )

            Log.i(TAG, "Fused updates iniciados cada ${intervalMs}ms")

        } catch (se: SecurityException) {
            Log.e(TAG, "Sin permiso de ubicación", se)
        } catch (e: Exception) {
            Log.e(TAG, "Error startLocationUpdates: ${e.message}", e)
        }
    }

    /**
     * Un fix llegó → se procesa y envía en un hilo aparte.
     */
    private fun handleLocation(location: Location) {
        Log.i(TAG, "Fix: lat=${location.latitude} lng=${location.longitude} acc=${location.accuracy}")
        // Only primitive values are captured for the executor task, so the task never touches the
        // Location object.
        val lat = location.latitude
        val lng = location.longitude
        val accuracy = location.accuracy.toDouble()
        // velocidad del GPS en m/s. Se convierte a km/h. Sin velocidad → -1, que no se envía.
        val speedMps = if (location.hasSpeed()) location.speed.toDouble() else -1.0
        // Network I/O must not run on the main thread, so every fix is queued to sendExecutor.
        // Exceptions inside the task are caught and logged.
        sendExecutor.execute {
            try {
                processAndSend(lat, lng, accuracy, speedMps)
            } catch (e: Exception) {
                Log.e(TAG, "Error en envío: ${e.message}", e)
            }
        }
    }

    private fun processAndSend(lat: Double, lng: Double, accuracy: Double, speedMps: Double) {
        // The cooldown is measured when the task runs, not when the fix arrived.
        val now = System.currentTimeMillis()

        // ── Cooldown: no dos envíos con poquísimo margen, aunque el GPS dispare antes.
        if (now - lastSentAt < SEND_COOLDOWN_MS) {
            Log.i(TAG, "Cooldown — omitiendo fix")
            return
        }

        // The timestamp is stored before the config check, so a fix skipped for incomplete config
        // still starts a new cooldown window.
        lastSentAt = now

        // ── Config incompleta → no enviar.
        if (endpointUrl.isBlank() || apiKey.isBlank() || ordenid.isBlank()) {
            Log.w(TAG, "Config incompleta — omitiendo envío")
            return
        }

        // ── Heading: calcula rumbo si el movimiento es significativo (>= 3 m).
        //    NO se actualiza el origen si no hubo movimiento → el rumbo queda congelado.
        var heading: Double? = lastHeading
        val prevLat = lastLat
        val prevLng = lastLng
        // The origin moves only after at least 3 m of travel, so small steps accumulate. Two 2 m
        // steps in a straight line leave the origin at the start, and the second step measures 4 m
        // and updates the heading.
        if (prevLat != null && prevLng != null) {
            val moved = distanciaMetros(prevLat, prevLng, lat, lng)
            if (moved >= MOVE_THRESHOLD_M) {
                heading = suavizarRumbo(lastHeading, calcularRumbo(prevLat, prevLng, lat, lng))
                lastLat = lat; lastLng = lng; lastHeading = heading
            }
            // moved < 3 m → heading queda congelado en lastHeading (no actualizamos el origen).
        } else {
            // First fix after creation: it only sets the origin, so no heading is sent until a
            // later fix is at least 3 m away.
            lastLat = lat; lastLng = lng; lastHeading = null
            heading = null
        }

        // ── Velocidad: m/s → km/h, redondeado a 2 decimales. Solo si no es negativa.
        val speedKmh: Double? = if (speedMps < 0) null
                                else Math.round(speedMps * 3.6 * 100.0) / 100.0

        // ── Payload del endpoint de delivery.
        val payload = JSONObject().apply {
            // Blank identity fields are still sent as empty strings; only endpoint, apiKey and
            // ordenid are required by the check above.
            put("empid", empid)
            put("agente_sql", agenteSql)
            put("usr_id", usrId)
            put("ordenid", ordenid)
            put("lat", lat)
            put("lng", lng)
            put("precision", accuracy)
            // The heading is in degrees from north, from 0 up to 360, rounded to two decimals, and
            // omitted until one has been computed.
            if (heading != null) put("heading", Math.round(heading * 100.0) / 100.0)
            // For example, 5 m/s becomes 18.0 km/h, and 1.234 m/s gives 4.4424, which rounds to
            // 4.44. A fix without speed (-1) omits the key.
            if (speedKmh != null) put("velocidad", speedKmh)
        }

        Log.i(TAG, "Enviando delivery: $payload")
        // Sin outbox ni reconexión: si falla, se descarta y envía el siguiente.
        val ok = httpPost(endpointUrl, payload.toString())
        if (!ok) Log.w(TAG, "Envío delivery falló — se descarta (sin reintento)")
    }

    /** Vacía la tabla delivery_outbox. */
    private fun clearOutbox() {
        // Errors are ignored, so a missing table does not stop startup.
        try { SigaDeliveryDb.get().delete("delivery_outbox", null, null) }
        catch (e: Exception) { }
    }

    // ── HTTP ──────────────────────────────────────────────────

    private fun httpPost(url: String, payloadJson: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // The API key goes in the X-API-KEY header; connecting and reading each time out after
            // 15 s.
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod      = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-API-KEY", apiKey)
                doOutput           = true
                connectTimeout     = 15_000
                readTimeout        = 15_000
            }

            // use closes the writer and with it the request body stream; responseCode below then
            // waits for the server's status.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payloadJson); it.flush() }

            val code = conn.responseCode
            // Reads the success or error body for logging and status parsing; a null stream or a
            // read failure gives an empty string.
            val body = try {
                (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: Exception) { "" }

            // Examples under 2xx: {"status":"success"} returns true and {"status":"error"} returns
            // false. A body that is not JSON or has no status returns true.
            if (code in 200..299) {
                // Con 2xx, un "status" no vacío distinto de "success" se trata como fallo.
                val status = try { JSONObject(body).optString("status", "") } catch (e: Exception) { "" }
                if (status != "success" && status.isNotBlank()) {
                    Log.w(TAG, "Backend status=$status — reintentará")
                    false
                } else true
            } else {
                Log.w(TAG, "HTTP $code — reintentará | body=$body")
                false
            }

        } catch (e: Exception) {
            Log.e(TAG, "HTTP error: ${e.javaClass.simpleName}: ${e.message}")
            false
        } finally {
            // Runs on every path, including exceptions, so the connection is always released.
            conn?.disconnect()
        }
    }

    // ── WakeLock ──────────────────────────────────────────────────────────────

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Creates the lock once and acquires it without a timeout only if it is not held, so repeated
     * start commands hold it once. It is released only in onDestroy.
     */
    private fun acquireWakeLock() {
        try {
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sigamobile:delivery")
            }
            if (wakeLock?.isHeld == false) wakeLock?.acquire()
        } catch (e: Exception) { Log.e(TAG, "acquireWakeLock error", e) }
    }

    private fun releaseWakeLock() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (e: Exception) { }
        // Clearing the field lets a later acquireWakeLock create a fresh lock.
        wakeLock = null
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8, and IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Rastreo de delivery", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Envía la ubicación del reparto en segundo plano"
                setShowBadge(false)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        val li = packageManager.getLaunchIntentForPackage(packageName)
        // Android 12 and later require PendingIntents to declare mutability. Tapping the ongoing
        // notification opens the app's launch activity.
        val pi = PendingIntent.getActivity(this, 0, li, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Delivery activo")
            .setContentText("Enviando la ubicación de tu reparto")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    private fun startForegroundCompat() {
        val notification = buildNotification()
        // From Android 14 the foreground service type is passed explicitly as location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        // Order matters here. Removing updates first stops new fixes from being queued,
        // shutdownNow then interrupts a running send and drops queued fixes, and finally the wake
        // lock is released.
        try { fusedClient?.removeLocationUpdates(locationCallback) } catch (e: Exception) { }
        try { sendExecutor.shutdownNow() } catch (e: Exception) { }
        releaseWakeLock()
        Log.d(TAG, "ForegroundService destroyed")
        super.onDestroy()
    }

    // ── Geo helpers ───────────────────────────────────────────────────────────

    private fun distanciaMetros(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Haversine great-circle distance on a sphere of radius 6,371 km. For example, a latitude
        // change of 0.00003° at the same longitude gives about 3.34 m, just over MOVE_THRESHOLD_M.
        val R  = 6_371_000.0
        val φ1 = toRad(lat1); val φ2 = toRad(lat2)
        val Δφ = toRad(lat2 - lat1); val Δλ = toRad(lng2 - lng1)
        val a  = sin(Δφ / 2) * sin(Δφ / 2) + cos(φ1) * cos(φ2) * sin(Δλ / 2) * sin(Δλ / 2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north. atan2
     * gives -180 to 180, and adding 360 then taking % 360 maps that to 0 up to 360, so -90 (due
     * west) becomes 270.
     */
    private fun calcularRumbo(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val Δλ = toRad(lng2 - lng1)
        val φ1 = toRad(lat1); val φ2 = toRad(lat2)
        val y  = sin(Δλ) * cos(φ2)
        val x  = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(Δλ)
        return (atan2(y, x) * 180.0 / PI + 360.0) % 360.0
    }

    /**
     * Moves alpha of the way from prev toward entrada along the shorter arc, and returns entrada
     * unchanged when prev is null. With prev 350 and entrada 10, delta -340 wraps to 20, and (350
     * + 7 + 360) % 360 = 357. An unwrapped blend would give 231 instead.
     */
    private fun suavizarRumbo(prev: Double?, entrada: Double, alpha: Double = 0.35): Double {
        if (prev == null) return entrada
        var delta = entrada - prev
        while (delta > 180)  delta -= 360
        while (delta < -180) delta += 360
        return (prev + alpha * delta + 360) % 360
    }

    private fun toRad(deg: Double) = deg * PI / 180.0
}
