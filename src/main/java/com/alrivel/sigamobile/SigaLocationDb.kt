package com.alrivel.sigamobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * SigaLocationDb — acceso a la base local siga_location.db.
 */
object SigaLocationDb {

    private const val TAG = "SigaLocationDB"
    const val DB_VERSION = 1
    const val DB_NAME    = "siga_location.db"

    private var helper: SigaLocationDbHelper? = null

    /** Inicializa el helper. Seguro de llamar múltiples veces. */
    @Synchronized
    fun init(context: Context) {
        // Synchronized and idempotent: after a successful init, later calls return immediately.
        if (helper != null) return
        try {
            val appCtx = context.applicationContext
            helper = SigaLocationDbHelper(appCtx)
            // Opening here forces creation or upgrade, so a failure is caught now instead of on
            // the first get().
            helper!!.writableDatabase
            // Activa el modo WAL.
            try {
                helper!!.writableDatabase.enableWriteAheadLogging()
            } catch (e: Exception) {
                // Si falla, se sigue con el journal por defecto.
            }
            Log.d(TAG, "Database initialized — $DB_NAME")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize database", e)
            helper?.close()
            // Reset so a later init can retry.
            helper = null
        }
    }

    /** Obtiene la base de datos. Lanza si init() no fue llamado. */
    fun get(): SQLiteDatabase {
        // Not synchronized, and it throws instead of initializing on demand.
        if (helper == null) throw IllegalStateException("SigaLocationDb not ready. Call init(context) first.")
        return helper!!.writableDatabase
    }

    fun isReady(): Boolean = helper != null

    fun close() {
        // After close, init can open the database again.
        helper?.close()
        helper = null
    }
}
