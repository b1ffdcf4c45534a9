/*
 * Restarts delivery tracking after a reboot or an app update, using only the persisted config
 * table. For any of the four listed actions it opens the database and stops unless "active" is "1"
 * and endpointUrl, apiKey and ordenid are all non-blank. It then passes those values to
 * SigaDeliveryService.start, along with intervalMs (default 3000) and empid, agenteSql and usrId
 * (default ""). Other actions do nothing, and exceptions are only logged.
 */
package com.alrivel.sigamobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Receives BOOT_COMPLETED, QUICKBOOT_POWERON, MY_PACKAGE_REPLACED.
 * If delivery was active before reboot, restarts SigaDeliveryService
 * with the persisted config from SQLite — no JS required.
 */
class SigaDeliveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SigaDelivery", "Receiver fired: ${intent.action}")

        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                try {
                    // init never throws; it logs and leaves the helper null, so readiness must be
                    // checked here.
                    SigaDeliveryDb.init(context)

                    if (!SigaDeliveryDb.isReady()) {
                        Log.w("SigaDelivery", "DB not ready — skipping start")
                        return
                    }

                    val db = SigaDeliveryDb.get()
                    val active = readConfig(db, "active")

                    // A missing row (null) or any value other than exactly "1" counts as inactive.
                    if (active != "1") {
                        Log.d("SigaDelivery", "Delivery inactivo — no se reinicia")
                        return
                    }

                    val endpointUrl = readConfig(db, "endpointUrl")
                    val apiKey      = readConfig(db, "apiKey")
                    val ordenId     = readConfig(db, "ordenid")

                    if (endpointUrl.isNullOrBlank() || apiKey.isNullOrBlank() || ordenId.isNullOrBlank()) {
                        Log.w("SigaDelivery", "Config incompleta — skipping start")
                        return
                    }

                    // A missing or non-numeric value falls back to 3000 ms. For example, "5000"
                    // gives 5000.
                    val intervalMs = readConfig(db, "intervalMs")?.toLongOrNull() ?: 3000L
                    val empId      = readConfig(db, "empid") ?: ""
                    val agenteSql  = readConfig(db, "agenteSql") ?: ""
                    val usrId      = readConfig(db, "usrId") ?: ""

                    Log.d("SigaDelivery", "Reiniciando delivery con config persistida (orden=$ordenId)")

                    SigaDeliveryService.start(
                        context,
                        endpointUrl,
                        apiKey,
                        intervalMs,
                        ordenId,
                        empId,
                        agenteSql,
                        usrId,
                    )
                } catch (e: Exception) {
                    Log.e("SigaDelivery", "Error reiniciando delivery", e)
                }
            }
        }
    }

    /**
     * key is the primary key, so there is at most one row. Returns null when the key is absent.
     */
    private fun readConfig(db: SQLiteDatabase, key: String): String? {
        val cursor = db.rawQuery("SELECT value FROM config WHERE key = ?", arrayOf(key))
        val value  = if (cursor.moveToFirst()) cursor.getString(0) else null
        cursor.close()
        return value
    }
}
