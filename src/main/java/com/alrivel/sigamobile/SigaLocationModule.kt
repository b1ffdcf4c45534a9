/*
 * Exposes a React Native module named SigaLocation that lets JavaScript start and stop the
 * periodic location service and delivery tracking, and check battery optimization and notification
 * permission. startLocation writes its settings to the config table before starting
 * SigaLocationService, which lets SigaLocationReceiver restart the service later without
 * JavaScript. Both start methods catch every exception and only log it, so JavaScript never sees a
 * failure. Query methods answer through a Promise, and the stop and request methods return
 * nothing.
 */
package com.alrivel.sigamobile

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SigaLocationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "SigaLocation"

    @ReactMethod
    fun startLocation(endpointUrl: String, apiKey: String, intervalMs: Double, notificationTitle: String?) {
        Log.d("SigaLocation", "Module: startLocation called from JS — url=$endpointUrl, interval=${intervalMs}ms")
        try {
            SigaLocationDb.init(reactApplicationContext)
            val db = SigaLocationDb.get()
            // JavaScript numbers arrive as Double, and toLong drops any fraction, so 1500.9
            // becomes 1500 ms.
            val interval = intervalMs.toLong()
            val title = notificationTitle ?: "Siga Mobile"

            // Persist config to disk so SigaLocationReceiver can restart the service without JS.
            val pairs = mapOf(
                "endpointUrl"      to endpointUrl,
                "apiKey"           to apiKey,
                "intervalMs"       to interval.toString(),
                "notificationTitle" to title,
            )
            // Each setting becomes one config row, and CONFLICT_REPLACE overwrites a row left by
            // an earlier call, so repeated starts leave one current value per key.
            for ((k, v) in pairs) {
                val values = ContentValues().apply { put("key", k); put("value", v) }
                db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            Log.d("SigaLocation", "Config persisted to siga_location.db")

            // The service starts only after all four settings are stored; if a database write
            // throws, the catch below skips the start and logs the error.
            SigaLocationService.start(reactApplicationContext, endpointUrl, apiKey, interval)
            Log.d("SigaLocation", "Module: startLocation completed successfully")
        } catch (e: Exception) {
            Log.e("SigaLocation", "Module: startLocation FAILED: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopLocation() {
        SigaLocationService.stop(reactApplicationContext)
    }

    // ── Delivery tracking ─────────────────────────────────────────────────────

    @ReactMethod
    fun startDeliveryTracking(
        ordenid: String,
        empid: String,
        agenteSql: String,
        usrId: String,
        endpointUrl: String,
        apiKey: String,
        intervalMs: Double,
    ) {
        Log.d("SigaLocation", "Module: startDeliveryTracking called — orden=$ordenid interval=${intervalMs}ms")
        // A zero or negative interval falls back to 3000 ms, for example 0 gives 3000 and 2500.7
        // gives 2500.
        val interval = if (intervalMs > 0) intervalMs.toLong() else 3000L
        try {
            // start persists the settings in siga_delivery.db, from which SigaDeliveryReceiver
            // restarts delivery tracking after a reboot or an app update.
            SigaDeliveryService.start(
                reactApplicationContext,
                endpointUrl, apiKey, interval,
                ordenid, empid, agenteSql, usrId,
            )
        } catch (e: Exception) {
            Log.e("SigaLocation", "Module: startDeliveryTracking FAILED: ${e.message}", e)
        }
    }

    @ReactMethod
    fun stopDeliveryTracking() {
        SigaDeliveryService.stop(reactApplicationContext)
    }

    @ReactMethod
    fun isDeliveryTrackingActive(promise: Promise) {
        // Resolves with whatever SigaDeliveryService.isActive reports for this context.
        promise.resolve(SigaDeliveryService.isActive(reactApplicationContext))
    }

    // ── Battery / background restriction ─────────────────────────────────────

    @ReactMethod
    fun isBatteryOptimizationExempt(promise: Promise) {
        val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Resolves true when the system exempts this package from battery optimizations.
        promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
    }

    // ── Notification permission ───────────────────────────────────────────────

    @ReactMethod
    fun isNotificationPermissionGranted(promise: Promise) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so only those
        // versions need the check.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactApplicationContext.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true // permission not required below API 33
        }
        promise.resolve(granted)
    }

    @ReactMethod
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With no current activity the request is silently skipped, and the answer is
            // delivered to the activity's permission callback under code 1001, not to JavaScript.
            val activity = reactApplicationContext.currentActivity ?: return
            activity.requestPermissions(
                arrayOf("android.permission.POST_NOTIFICATIONS"),
                1001,
            )
        }
    }
}
