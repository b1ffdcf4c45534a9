/*
 * Restarts the location service after a boot, a quick-boot power-on or a replacement of this app's
 * package, using only what startLocation stored in the config table. It opens the database through
 * SigaLocationDb and gives up if it is not ready. It also gives up when the endpoint URL or API
 * key is missing or blank. Otherwise it starts SigaLocationService with the stored interval,
 * falling back to 900000 ms. Any other broadcast action is ignored.
 */
package com.alrivel.sigamobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Handles BOOT_COMPLETED (and QUICKBOOT_POWERON on HTC).
 * Reads persisted config from siga_location.db and restarts the service.
 * Config is written there by SigaLocationModule.startLocation() when JS calls it.
 */
class SigaLocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SigaLocation", "Receiver fired: ${intent.action}")
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                SigaLocationDb.init(context)

                if (!SigaLocationDb.isReady()) {
                    Log.w("SigaLocation", "Database not ready — skipping start")
                    return
                }

                val db = SigaLocationDb.get()
                val endpointUrl = readConfigFromDb(db, "endpointUrl")
                val apiKey      = readConfigFromDb(db, "apiKey")
                val intervalStr = readConfigFromDb(db, "intervalMs")

                // A missing or blank URL or key means startLocation never finished storing its
                // settings, so the service is not started.
                if (endpointUrl.isNullOrBlank() || apiKey.isNullOrBlank()) {
                    Log.w("SigaLocation", "No config in siga_location.db — skipping start (JS never ran yet)")
                    return
                }

                // A missing or non-numeric value falls back to 900000 ms (15 minutes), so "abc"
                // gives 900000.
                val interval = intervalStr?.toLongOrNull() ?: 900000L
                Log.d("SigaLocation", "Restarting with persisted config: url=$endpointUrl interval=${interval.takeIf { it > 0 } ?: "default"}")
                // A stored zero or negative value is also replaced by 900000, so "0" parses to 0
                // and becomes 900000.
                SigaLocationService.start(context, endpointUrl, apiKey, interval.takeIf { it > 0 } ?: 900000L)
            }
        }
    }

    /**
     * Returns the value of the first row with this key, or null when no row matches, and closes
     * the cursor before returning.
     */
    private fun readConfigFromDb(db: SQLiteDatabase, key: String): String? {
        val cursor = db.rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
        val value = if (cursor.moveToFirst()) cursor.getString(0) else null
        cursor.close()
        return value
    }
}
