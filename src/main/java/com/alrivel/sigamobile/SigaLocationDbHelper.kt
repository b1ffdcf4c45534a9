/*
 * Builds the SQLite schema used through SigaLocationDb: five tables and two indexes, all created
 * in onCreate, which SQLiteOpenHelper runs only when the database file does not yet exist. The
 * config table holds the key/value settings that SigaLocationModule writes and
 * SigaLocationReceiver reads back, while location_outbox and location_history store location rows
 * under autoincrement ids. onUpgrade is empty, so raising DB_VERSION leaves every existing table
 * as it is.
 */
package com.alrivel.sigamobile

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** SQLiteOpenHelper that creates the siga_location.db schema. No ORM. */
class SigaLocationDbHelper(context: Context)
    : SQLiteOpenHelper(context, SigaLocationDb.DB_NAME, null, SigaLocationDb.DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS session (
                data       TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )""".trimIndent())

        // Any insert that omits id gets id 1, so only one such row can exist, and a second plain
        // insert fails on the primary key.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS schedule (
                id         INTEGER PRIMARY KEY DEFAULT 1,
                data       TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )""".trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS location_outbox (
                id          INTEGER PRIMARY KEY AUTOINCREMENT,
                payload     TEXT NOT NULL,
                type        TEXT NOT NULL DEFAULT 'full',
                latitude    REAL,
                longitude   REAL,
                battery     INTEGER,
                device_name TEXT DEFAULT '',
                created_at  INTEGER NOT NULL
            )""".trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_type ON location_outbox(type)")

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS location_history (
                id            INTEGER PRIMARY KEY AUTOINCREMENT,
                latitude      REAL NOT NULL,
                longitude     REAL NOT NULL,
                battery       INTEGER,
                device_name   TEXT DEFAULT '',
                resultado_api TEXT NOT NULL,
                created_at    INTEGER NOT NULL
            )""".trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_history_created ON location_history(created_at)")

        // Because key is the primary key, a write with CONFLICT_REPLACE overwrites the earlier
        // value and keeps one row per key.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS config (
                key   TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )""".trimIndent())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
