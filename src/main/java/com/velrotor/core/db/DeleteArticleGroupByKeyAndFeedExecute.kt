/*
 * Binds key to parameter 0 and feed to parameter 1; swapping them would match rows on the wrong
 * columns.
 */
package com.velrotor.core.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class DeleteArticleGroupByKeyAndFeedExecute(
  private val key: String,
  private val feed: String,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, key)
    statement.bindString(1, feed)
  }
}
