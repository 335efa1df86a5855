/*
 * Fills a prepared statement's five parameters from the stored values, in constructor order: key,
 * title, published, updated, version.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class InsertArticleLambda(
  private val key: String,
  private val title: String,
  private val published: Long,
  private val updated: Long,
  private val version: Long,
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    // Indices 0 to 4 must follow the placeholder order of the statement's SQL.
    statement.bindString(0, key)
    statement.bindString(1, title)
    statement.bindLong(2, published)
    statement.bindLong(3, updated)
    statement.bindLong(4, version)
  }
}
