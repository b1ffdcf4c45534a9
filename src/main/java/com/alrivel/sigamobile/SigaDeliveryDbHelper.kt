package com.alrivel.sigamobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper for the Siga Delivery tracking database.
 *
 * Tables:
 *   - config: key-value store (endpointUrl, apiKey, ordenid, intervalMs, active, ...)
 *   - delivery_outbox: offline queue of pending location updates
 */
class SigaDeliveryDbHelper(context: Context) :
    SQLiteOpenHelper(context, SigaDeliveryDb.DB_NAME, null, SigaDeliveryDb.DB_VERSION) {

    /**
     * This runs only when the database file is first created. IF NOT EXISTS makes a repeat run
     * harmless.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Config keys persisted between reboots
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS config (
                key   TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
        """.trimIndent())

        // Offline outbox for location pings that couldn't be sent
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS delivery_outbox (
                id          INTEGER PRIMARY KEY AUTOINCREMENT,
                payload     TEXT NOT NULL,
                latitude    REAL,
                longitude   REAL,
                created_at  INTEGER NOT NULL
            )
        """.trimIndent())

        // The index serves outbox queries that order or filter by created_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_delivery_outbox_created ON delivery_outbox(created_at)")
    }

    /**
     * DB_VERSION is 1, so this has not run yet. If the version is raised with this empty body,
     * existing tables are left unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
