package com.alrivel.sigamobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Singleton access point to the Siga Delivery SQLite database.
 *
 * Usage:
 *   SigaDeliveryDb.init(context)
 *   val db = SigaDeliveryDb.get()
 */
object SigaDeliveryDb {

    const val DB_NAME    = "siga_delivery.db"
    const val DB_VERSION = 1
    private const val TAG = "SigaDeliveryDB"

    /**
     * This is null until init succeeds and again after close(). A later init then creates a fresh
     * helper.
     */
    private var helper: SigaDeliveryDbHelper? = null

    /**
     * Must be called once before any other method.
     * Idempotent — safe to call it multiple times.
     */
    @Synchronized
    fun init(context: Context) {
        // init is @Synchronized, so concurrent callers such as the boot receiver create only one
        // helper.
        if (helper != null) return

        try {
            val ctx = context.applicationContext
            helper  = SigaDeliveryDbHelper(ctx)

            // Force-open the writable database so onCreate() runs immediately.
            helper!!.writableDatabase

            // Switch to WAL journal mode; failures are ignored.
            try {
                // If this fails, the database keeps its default journal mode and init still
                // succeeds.
                helper!!.writableDatabase.enableWriteAheadLogging()
            } catch (_: Exception) {
            }

            Log.d(TAG, "Database initialized — $DB_NAME")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize database", e)
            // On failure the helper is reset, so isReady() stays false and get() throws.
            helper?.close()
            helper = null
        }
    }

    /**
     * Returns the writable database instance.
     * Throws IllegalStateException if init() has not been called.
     */
    fun get(): SQLiteDatabase {
        val h = helper ?: throw IllegalStateException(
            "SigaDeliveryDb not ready. Call init(context) first."
        )
        return h.writableDatabase
    }

    /** True after a successful init(). */
    fun isReady(): Boolean = helper != null

    /** Close the database. */
    fun close() {
        helper?.close()
        helper = null
    }
}
