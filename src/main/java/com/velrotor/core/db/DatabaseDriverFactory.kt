/*
 * Opens the Android SQLite file test.db for a context, creating or migrating it with
 * Database.Schema.
 */
package com.velrotor.core.db

import android.content.Context

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DatabaseDriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver {
        return AndroidSqliteDriver(Database.Schema, context, "test.db")
    }
}
