/*
 * Binds key, feed and term to parameters 0, 1 and 2, so the statement's placeholder order must
 * match this sequence.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class InsertArticleGroupExecute(
  private val key: String,
  private val feed: String,
  private val term: String,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, key)
    statement.bindString(1, feed)
    statement.bindString(2, term)
  }
}
