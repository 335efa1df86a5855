/*
 * Wraps four SQLite built-in functions as one-row, one-column queries, each read with !! from
 * column 0.
 */
package com.velrotor.core.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * SQLite's connection functions; none reads a table, so no query watches one.
 */
class GeneralFunctionQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Gives the rowid of the latest successful INSERT on this connection, or 0 if there was none
   * yet.
   */
  public fun lastInsertRowId(): ExecutableQuery<Long> = Query(-1561335373, driver, "GeneralFunction.sq",
      "lastInsertRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives the number of rows changed by the most recent INSERT, UPDATE or DELETE on this
   * connection.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-1146963536, driver, "GeneralFunction.sq", "changes",
      "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives the total number of rows changed since the connection opened.
   */
  public fun totalChanges(): ExecutableQuery<Long> = Query(1505233545, driver, "GeneralFunction.sq",
      "totalChanges", "SELECT total_changes()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun sqliteVersion(): ExecutableQuery<String> = Query(-1337458130, driver, "GeneralFunction.sq",
      "sqliteVersion", "SELECT sqlite_version()") { cursor ->
    cursor.getString(0)!!
  }
}
