/*
 * A foreground service that receives fused location fixes at a configured interval and posts each
 * one as JSON on a single background thread. A fix whose post does not return "synced" is added to
 * the outbox through SigaLocationStorageModule. start() writes the settings into SigaLocationDb's
 * config table before it starts the service, and onStartCommand reads them back. onStartCommand
 * then raises the foreground notification, takes a partial wake lock and requests updates, in that
 * order. onDestroy undoes these steps: it removes the updates, shuts the executor down and
 * releases the wake lock.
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
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.os.BatteryManager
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

import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * SigaLocationService — tracking de ubicación en segundo plano.
 *
 * Envía cada fix al endpoint configurado (header X-API-KEY).
 *
 * Payload:
 *   { lat, lng, precision, battery, device_name }
 *
 * Un fix que el backend no acepta (2xx con status "success") queda en location_outbox,
 * que flushOutbox envía después.
 */
class SigaLocationService : Service() {

    /**
     * These entry points need no service instance; they reach the running service only through the
     * config table and the start and stop intents.
     */
    companion object {
        private const val TAG = "SigaLocation"

        private const val CHANNEL_ID = "siga_location_channel"
        /**
         * Every startForeground call uses this same id, so a repeated onStartCommand replaces the
         * one notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 9998

        /** Como en SigaLocationReceiver: sin intervalo válido se usan 15 min. */
        private const val DEFAULT_INTERVAL_MS = 900000L

        /**
         * The config is written before the intent is sent, so onStartCommand finds it. Any failure
         * is only logged, so the caller gets no sign that nothing started.
         */
        fun start(ctx: Context, endpointUrl: String, apiKey: String, intervalMs: Long) {
            Log.d(TAG, "start() called — url=$endpointUrl interval=${intervalMs}ms")
            try {
                // onStartCommand reads everything back from the config table, also after a
                // START_STICKY restart.
                SigaLocationDb.init(ctx)
                writeConfig("endpointUrl", endpointUrl)
                writeConfig("apiKey", apiKey)
                // The interval is stored as text; loadConfig turns "0", a negative value or
                // unparsable text into 900000 ms.
                writeConfig("intervalMs", intervalMs.toString())

                val intent = Intent(ctx, SigaLocationService::class.java)
                // From Android O a service started from the background must go through
                // startForegroundService, and startForegroundCompat in onStartCommand then has to
                // call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "start() FAILED: ${e.message}", e)
            }
        }

        /**
         * stopService leads to onDestroy, but the config rows stay in the table.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SigaLocationService::class.java))
            Log.d(TAG, "stop() — servicio detenido")
        }

        /**
         * CONFLICT_REPLACE makes an insert that breaks a constraint of the config table replace
         * the conflicting row instead of failing.
         */
        private fun writeConfig(key: String, value: String) {
            val cv = ContentValues().apply {
                put("key", key)
                put("value", value)
            }
            SigaLocationDb.get().insertWithOnConflict("config", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // ── Service state ─────────────────────────────────────────────────────────

    private var fusedClient: FusedLocationProviderClient? = null

    /**
     * These defaults hold only until loadConfig runs in onStartCommand.
     */
    private var endpointUrl = ""
    private var intervalMs = DEFAULT_INTERVAL_MS
    private var notificationTitle = "Siga Mobile"

    /**
     * A single thread sends fixes one at a time in the order they arrived, which keeps network
     * work off the main looper where the callbacks are delivered.
     */
    private val sendExecutor = Executors.newSingleThreadExecutor()

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        try {
            // Errors are logged rather than thrown, so creating the service is not aborted;
            // onStartCommand calls init again anyway.
            SigaLocationDb.init(this)
            createNotificationChannel()
        } catch (e: Exception) {
            Log.e(TAG, "onCreate FAILED: ${e.message}", e)
        }
    }

    /**
     * loadConfig has to run first because buildNotification uses notificationTitle and
     * startLocationUpdates uses intervalMs. After a START_STICKY restart the intent may be null,
     * which is why nothing is read from it. A failure returns START_NOT_STICKY so the system does
     * not keep restarting a broken start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            SigaLocationDb.init(this)
            loadConfig()
            startForegroundCompat()
            // Calling this again on a later start neither creates nor acquires a second lock.
            acquireWakeLock()
            startLocationUpdates()
            START_STICKY
        } catch (e: Exception) {
            Log.e(TAG, "onStartCommand CRASHED: ${e.message}", e)
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun loadConfig() {
        endpointUrl       = readCfg("endpointUrl") ?: ""
        // An example: a stored "60000" gives 60000 ms, while a missing row, "abc" or "-5" gives
        // DEFAULT_INTERVAL_MS.
        intervalMs        = readCfg("intervalMs")?.toLongOrNull()?.takeIf { it > 0 } ?: DEFAULT_INTERVAL_MS
        // Nothing in start() writes notificationTitle, so it stays "Siga Mobile" unless the row is
        // set elsewhere.
        notificationTitle = readCfg("notificationTitle") ?: "Siga Mobile"
        Log.i(TAG, "Config: url=$endpointUrl interval=$intervalMs")
    }

    /**
     * It returns null both when no row matches and on any exception, and loadConfig turns that
     * null into a default.
     */
    private fun readCfg(key: String): String? {
        return try {
            val cur = SigaLocationDb.get().rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
            val r   = if (cur.moveToFirst()) cur.getString(0) else null
            cur.close(); r
        } catch (e: Exception) { null }
    }

    // ── Location (Fused) ──────────────────────────────────────────────────────

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // When results arrive in a batch, only the newest location is handled and the earlier
            // ones are not sent.
            val loc = result.lastLocation ?: return
            handleLocation(loc)
        }
    }

    private fun startLocationUpdates() {
        try {
            // With the minimum update interval set equal to intervalMs, fixes are not delivered
            // faster than the interval. Callbacks run on the main looper.
            fusedClient = LocationServices.getFusedLocationProviderClient(this)
            // A new request with the same callback replaces the earlier one.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                .setMinUpdateIntervalMillis(intervalMs)
                .build()
            fusedClient?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            Log.i(TAG, "Fused updates iniciados cada ${intervalMs}ms")
        } catch (se: SecurityException) {
            Log.e(TAG, "Sin permiso de ubicación", se)
        } catch (e: Exception) {
            Log.e(TAG, "Error startLocationUpdates: ${e.message}", e)
        }
    }

    /**
     * Un fix llegó → se envía en un hilo aparte; si no se acepta, queda en el outbox.
     */
    private fun handleLocation(location: Location) {
        Log.i(TAG, "Fix: lat=${location.latitude} lng=${location.longitude} acc=${location.accuracy}")
        val lat = location.latitude
        val lng = location.longitude
        // The battery is read at the time of the fix, on the callback thread, so the payload
        // describes that moment even if the send runs later.
        val battery = batteryPercent()
        val deviceName = Build.MODEL ?: ""
        val payload = JSONObject().apply {
            put("lat", lat)
            put("lng", lng)
            // Accuracy is a Float and is widened to double for JSONObject.
            put("precision", location.accuracy.toDouble())
            put("battery", battery)
            put("device_name", deviceName)
        }.toString()
        sendExecutor.execute {
            try {
                // Any result other than "synced" stores the same payload and values in the outbox.
                // An exception from either call is only logged.
                if (SigaLocationStorageModule.httpPost(endpointUrl, payload) != "synced") {
                    SigaLocationStorageModule.addOutboxRow(payload, "full", lat, lng, battery, deviceName)
                    Log.w(TAG, "Envío falló — fix guardado en el outbox")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error en envío: ${e.message}", e)
            }
        }
    }

    private fun batteryPercent(): Int {
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    // ── WakeLock ──────────────────────────────────────────────────────────────

    private var wakeLock: PowerManager.WakeLock? = null

    private fun acquireWakeLock() {
        try {
            // The lock is created once per service instance and has no timeout, so it is held
            // until releaseWakeLock runs.
            if (wakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sigamobile:location")
            }
            if (wakeLock?.isHeld == false) wakeLock?.acquire()
        } catch (e: Exception) { Log.e(TAG, "acquireWakeLock error", e) }
    }

    private fun releaseWakeLock() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (e: Exception) { }
        // Clearing the reference makes a later acquireWakeLock build a new lock.
        wakeLock = null
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; earlier versions rely on the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Rastreo de ubicación", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Envía la ubicación en segundo plano"
                setShowBadge(false)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        val li = packageManager.getLaunchIntentForPackage(packageName)
        // The tap opens the app's launch activity. FLAG_IMMUTABLE is required on recent Android,
        // and UPDATE_CURRENT replaces the extras of an existing PendingIntent.
        val pi = PendingIntent.getActivity(this, 0, li, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText("Enviando tu ubicación")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    private fun startForegroundCompat() {
        val notification = buildNotification()
        // From Android 14 a location foreground service has to pass its type, and that type must
        // match the one the manifest declares.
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
        // Sends already queued still run, so a fix that fails goes to the outbox instead of
        // being lost.
        try { fusedClient?.removeLocationUpdates(locationCallback) } catch (e: Exception) { }
        try { sendExecutor.shutdown() } catch (e: Exception) { }
        releaseWakeLock()
        Log.d(TAG, "ForegroundService destroyed")
        super.onDestroy()
    }
}
